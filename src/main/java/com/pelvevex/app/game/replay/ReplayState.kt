package com.pelvevex.app.game.replay
