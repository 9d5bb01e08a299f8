package com.pelvevex.app.game

// Default content type: every item maps to null.
private object NightsSheetNullKey : (Any?) -> Nothing? {
    /**
     * Nothing? allows only null, so every row gets the same type.
     */
    override fun invoke(value: Any?): Nothing? = null
}
