/*
 * Turns a folder of AARs into inputs for a plain JVM build. Each AAR is unpacked in sorted order:
 * its class jars go into classes or test-classes, and the res entries of the main ones go into a
 * per-AAR folder. That pass also collects the R packages. A small extra framework APK is then
 * linked, and aapt runs once over the app's res and the collected res folders. That run produces
 * resources.ap_ and R sources, and the library R files are copied into generated-sources/r. main
 * must run first because it sets the static paths that frameworkExt reads.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by the pom: puts each AAR's classes on the class path (target/classes, or
 * target/test-classes for the test-only ones), gathers the AARs' res, links every resource with
 * Debian's aapt into target/resources.ap_ and writes the R classes of the libraries.
 * Arguments: project dir, build dir, framework-res.apk.
 */
public class AndroidPrep {
    /**
     * Set from the arguments at the start of main and read afterwards by frameworkExt; nothing
     * else assigns them.
     */
    static Path base, target;
    static String frameworkRes;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]);
        target = Paths.get(args[1]);
        frameworkRes = args[2];
        // An AAR counts as main when a file with the same name exists in aars-main. If that folder
        // is missing, the set is empty, so every AAR goes to test-classes and none adds res or an
        // R package.
        Set<String> mainAars = names(target.resolve("aars-main"));
        List<Path> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        try (Stream<Path> s = Files.list(target.resolve("aars"))) {
            // Sorting fixes the order. Because unjar replaces existing files, a class found in two
            // AARs ends up as the copy from the name that sorts last. The order of resDirs also
            // follows this sort.
            for (Path aar : s.sorted().collect(Collectors.toList())) {
                boolean main = mainAars.contains(aar.getFileName().toString());
                Path out = target.resolve(main ? "classes" : "test-classes");
                // For example, foo-1.0.aar maps to aar-res/foo-1.0. Its entries keep the res/
                // prefix, so the files land under aar-res/foo-1.0/res.
                Path res = target.resolve("aar-res").resolve(aar.getFileName().toString().replace(".aar", ""));
                // Clearing the folder first means resources dropped from an AAR do not survive
                // from an earlier run.
                deleteTree(res);
                boolean hasSymbols = false;
                String pkg = null;
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String n = e.getName();
                        if (e.isDirectory()) continue;
                        // classes.jar and every jar nested under libs/ are unpacked into the same
                        // output folder, for main and test AARs alike.
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            unjar(zip.getInputStream(e), out);
                        } else if (main && n.startsWith("res/")) {
                            Path f = res.resolve(n);
                            Files.createDirectories(f.getParent());
                            byte[] data = zip.getInputStream(e).readAllBytes();
                            if (n.endsWith(".xml") && n.startsWith("res/values")) {
                                // aapt v1 rejects the <id name="x"/> shorthand.
                                String text = new String(data, "UTF-8")
                                    .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>");
                                // For example, <id name="foo" /> is rewritten to <item name="foo"
                                // type="id"/>. Only XML under res/values is changed; all other res
                                // files are written byte for byte.
                                data = text.getBytes("UTF-8");
                            }
                            Files.write(f, data);
                        } else if (n.equals("R.txt")) {
                            // An empty R.txt counts as having no symbols, so that AAR's package is
                            // left out of --extra-packages.
                            hasSymbols = zip.getInputStream(e).readAllBytes().length > 0;
                        } else if (n.equals("AndroidManifest.xml")) {
                            // The first package="..." attribute in the manifest text is used. If
                            // there is none, pkg stays null and the AAR gets no R class.
                            Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                                .matcher(new String(zip.getInputStream(e).readAllBytes(), "UTF-8"));
                            if (m.find()) pkg = m.group(1);
                        }
                    }
                }
                // The res folder is only written for main AARs, so only main AARs that have res
                // entries add a folder here.
                if (Files.isDirectory(res.resolve("res"))) resDirs.add(res.resolve("res"));
                // The TreeSet keeps the package list sorted and free of duplicates.
                if (main && hasSymbols && pkg != null) packages.add(pkg);
            }
        }
        // frameworkExt runs aapt itself, so a failure there stops the build before the main link.
        Path ext = frameworkExt();
        Path rOut = target.resolve("aapt-r");
        // aapt-r is emptied so that only the R files from this run are copied later.
        deleteTree(rOut);
        Files.createDirectories(rOut);
        // -m makes aapt create package folders under -J. --auto-add-overlay lets the later -S
        // folders add resources that the first one lacks. Among several -S folders, the leftmost
        // match wins, so the app's src/main/res takes precedence over the AARs.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
            "-S", base.resolve("src/main/res").toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        // Both the framework APK and the extra APK are passed as includes, so references to
        // android: attributes resolve against either. --extra-packages makes aapt write an R class
        // for each collected package as well.
        cmd.addAll(List.of("-I", frameworkRes, "-I", ext.toString(),
            "-F", target.resolve("resources.ap_").toString(), "-J", rOut.toString(),
            "--output-text-symbols", rOut.toString(), "--extra-packages", String.join(":", packages)));
        // run throws when aapt exits with a non-zero code, which stops the build before any
        // sources are copied.
        run(cmd);
        // The app's own R is the one in src/main/java; only the libraries' R classes are compiled.
        Files.delete(rOut.resolve("com/pelvevex/app/R.java"));
        Path gen = target.resolve("generated-sources/r");
        deleteTree(gen);
        // Only .java files are copied, so the R.txt output stays in aapt-r.
        copyTree(rOut, gen, ".java");
        Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        // The property records the path of the linked resource archive for the test code to read.
        Files.writeString(cfg, "android_resource_apk=" + target.resolve("resources.ap_") + "\n");
    }

    /**
     * aapt v1 links against API 29: androidx.core's res needs android:lStar, the manifest
     * android:dataExtractionRules (both API 31).
     */
    static Path frameworkExt() throws Exception {
        Path dir = target.resolve("framework-ext");
        // The manifest declares package "android", so the two attributes are defined as
        // android:lStar and android:dataExtractionRules.
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("AndroidManifest.xml"),
            "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Files.writeString(dir.resolve("res/values/attrs.xml"),
            "<resources>\n  <attr name=\"lStar\" format=\"float\"/>\n"
            + "  <public type=\"attr\" name=\"lStar\" id=\"0x01010647\"/>\n"
            + "  <attr name=\"dataExtractionRules\" format=\"reference\"/>\n"
            + "  <public type=\"attr\" name=\"dataExtractionRules\" id=\"0x0101063e\"/>\n</resources>\n");
        Path apk = dir.resolve("framework-ext.apk");
        // -x is aapt's flag for extending (non-application) resource IDs. The link still includes
        // framework-res so the new resources sit beside the existing framework ones.
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
            "-S", dir.resolve("res").toString(), "-I", frameworkRes, "-F", apk.toString()));
        return apk;
    }

    static void run(List<String> cmd) throws Exception {
        // Standard error is merged into standard output, and the output is read to the end before
        // waitFor, so the child cannot block on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes(), "UTF-8");
        int rc = p.waitFor();
        if (rc != 0) {
            // The combined output is printed only when the command fails. The exception names aapt
            // whichever command was run.
            System.err.println(log);
            throw new IllegalStateException("aapt failed (" + rc + ")");
        }
    }

    static void unjar(InputStream in, Path out) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            String n = e.getName();
            // && binds tighter than ||. So this skips directories, plus META-INF entries other
            // than those under META-INF/services/ or ending in .kotlin_module.
            if (e.isDirectory() || n.startsWith("META-INF/") && !n.startsWith("META-INF/services/")
                && !n.endsWith(".kotlin_module")) continue;
            Path f = out.resolve(n);
            Files.createDirectories(f.getParent());
            // Copying from the ZipInputStream reads only the current entry, and an existing file
            // is overwritten.
            Files.copy(z, f, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static Set<String> names(Path dir) throws IOException {
        // A missing folder yields an empty set instead of an error.
        if (!Files.isDirectory(dir)) return Set.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        }
    }

    static void copyTree(Path from, Path to, String suffix) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : s.filter(p -> p.toString().endsWith(suffix)).collect(Collectors.toList())) {
                // The relative path goes through toString so it can be resolved against a
                // different root. This keeps the package layout, for example a/b/R.java maps to
                // gen/a/b/R.java.
                Path d = to.resolve(from.relativize(p).toString());
                Files.createDirectories(d.getParent());
                Files.copy(p, d, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        // Deleting a path that does not exist does nothing.
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each folder is already empty
            // when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
