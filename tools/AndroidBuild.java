/*
 * Prepares Android classes and resources for a plain Maven build. main builds one aapt command and
 * walks the test AARs in sorted order: each is unzipped, its jars' classes copied to the main or
 * test class directory, its res patched into a copy and added as another -S, and its R.txt filed
 * under its manifest package. Only after aapt has succeeded can writeLibraryRs run, because it
 * reads the target/R.txt that aapt writes. The last step writes the properties file that points
 * tests at the manifest, the packaged resources and the app package.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The Android part of the Maven build (run by exec-maven-plugin in generate-sources): unpacks the
 * AARs that copy-dependencies put in target/aars, puts their classes on the class paths, patches
 * their res so that Debian's aapt takes it, compiles all res with aapt into target/resources.ap_ and
 * the app's R, writes each library's R from its R.txt, and tells Robolectric where it all is.
 * Usage: java tools/AndroidBuild.java PROJECT_DIR
 */
public class AndroidBuild {
    /**
     * Passed to aapt with -I, so resources compile against the framework's ids and attributes.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path testClasses = Files.createDirectories(target.resolve("test-classes"));
        Path gen = Files.createDirectories(target.resolve("generated-sources/r"));
        // Holds only file names; since the loop walks aars/test, an AAR goes to classes only if a
        // file of the same name is also in aars/main.
        Set<String> mainAars = list(target.resolve("aars/main")).stream()
                .map(p -> p.getFileName().toString()).collect(Collectors.toSet());

        // -m with -J writes the app's R.java into package folders under gen, and
        // --output-text-symbols leaves target/R.txt for writeLibraryRs; the app's res comes first,
        // and each library's res is appended as a further -S.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "-J", gen.toString(), "--output-text-symbols", target.toString(),
                "-F", target.resolve("resources.ap_").toString(), "-S", base.resolve("src/main/res").toString()));
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            aapt.addAll(List.of("-A", base.resolve("src/main/assets").toString()));
        }
        Map<String, List<Path>> libSymbols = new TreeMap<>();
        for (Path aar : list(target.resolve("aars/test"))) {
            // For example, foo-1.0.aar is unpacked to target/aar/foo-1.0.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path out = target.resolve("aar/" + name);
            unzip(aar, out);
            Path dest = mainAars.contains(aar.getFileName().toString()) ? classes : testClasses;
            // classes.jar is copied after the jars in libs, so any same-named entry from it
            // replaces theirs.
            List<Path> jars = new ArrayList<>(list(out.resolve("libs")));
            jars.add(out.resolve("classes.jar"));
            for (Path jar : jars) {
                // Needed because an AAR may have no classes.jar.
                if (Files.exists(jar)) {
                    unzipClasses(jar, dest);
                }
            }
            if (Files.isDirectory(out.resolve("res"))) {
                Path res = target.resolve("aar-res/" + name);
                patchRes(out.resolve("res"), res);
                aapt.addAll(List.of("-S", res.toString()));
            }
            Path rTxt = out.resolve("R.txt");
            // Empty R.txt files are skipped; AARs sharing a manifest package share one list, so
            // they get a single R.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                libSymbols.computeIfAbsent(manifestPackage(out.resolve("AndroidManifest.xml")), k -> new ArrayList<>()).add(rTxt);
            }
        }

        // aapt's output goes straight to the build log, and a failing exit stops the build before
        // any library R is written.
        Process p = new ProcessBuilder(aapt).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        writeLibraryRs(target.resolve("R.txt"), libSymbols, gen);

        // Robolectric looks up this file on the test class path under com/android/tools.
        Path config = Files.createDirectories(testClasses.resolve("com/android/tools"));
        Files.writeString(config.resolve("test_config.properties"),
                "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                        + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                        + "android_custom_package=" + manifestPackage(base.resolve("src/main/AndroidManifest.xml")) + "\n");
    }

    /**
     * Returns an empty list for a missing directory, and a sorted one otherwise, so build order
     * does not depend on the file system.
     */
    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> s = Files.list(dir)) {
            return s.sorted().collect(Collectors.toList());
        }
    }

    static void unzip(Path zip, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Entries whose normalized path leaves out, such as "../x", are skipped, as are
                // directory entries; parents are created per file.
                Path f = out.resolve(e.getName()).normalize();
                if (!e.isDirectory() && f.startsWith(out)) {
                    Files.createDirectories(f.getParent());
                    Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Copies a jar's classes into dest; META-INF/services files are joined, not overwritten. */
    static void unzipClasses(Path jar, Path dest) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                // Signature files, manifests and other META-INF data are dropped; service files
                // and .kotlin_module files are kept.
                if (e.isDirectory() || (n.startsWith("META-INF/") && !n.startsWith("META-INF/services/")
                        && !n.endsWith(".kotlin_module"))) {
                    continue;
                }
                Path f = dest.resolve(n).normalize();
                if (!f.startsWith(dest)) {
                    continue;
                }
                Files.createDirectories(f.getParent());
                // A LinkedHashSet keeps the existing order and drops repeats: an existing "a, b"
                // joined with an incoming "b, c" gives "a, b, c".
                if (n.startsWith("META-INF/services/") && Files.exists(f)) {
                    Set<String> lines = new LinkedHashSet<>(Files.readAllLines(f));
                    lines.addAll(Arrays.asList(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")));
                    Files.write(f, lines);
                } else {
                    Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Rewrites three forms that Debian's aapt refuses in library res. */
    static void patchRes(Path src, Path dest) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.walk(src)) {
            files = s.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path f : files) {
            // Converting to a string keeps the relative path under dest.
            Path d = dest.resolve(src.relativize(f).toString());
            Files.createDirectories(d.getParent());
            if (!f.toString().endsWith(".xml")) {
                Files.copy(f, d, StandardCopyOption.REPLACE_EXISTING);
                continue;
            }
            String x = Files.readString(f);
            // Any values folder, such as values-v21, gets these rewrites.
            if (f.getParent().getFileName().toString().startsWith("values")) {
                // For example, <id name="foo"/> becomes <item type="id" name="foo"/>.
                x = x.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                // Drops the format attribute from attr declarations in the android namespace,
                // whichever order the two attributes come in.
                x = x.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                        .replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1");
            } else {
                // In layouts and other XML, "@id/x" becomes "@+id/x", so aapt creates the id if
                // nothing declares it.
                x = x.replace("\"@id/", "\"@+id/");
            }
            Files.writeString(d, x);
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        // Takes the first package="..." anywhere in the text, by regex rather than by XML parsing.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!m.find()) {
            throw new IllegalStateException("no package in " + manifest);
        }
        return m.group(1);
    }

    /** Each library's R lists the symbols of its own R.txt with the values the app's R.txt gives them. */
    static void writeLibraryRs(Path appRTxt, Map<String, List<Path>> libSymbols, Path gen) throws IOException {
        // A line such as "int id foo 0x7f080001" splits into Java type, resource type, name and
        // value; the limit of 4 keeps an int[] value with its spaces in one part. Keys are "type
        // name".
        Map<String, String[]> values = new HashMap<>();
        for (String line : Files.readAllLines(appRTxt)) {
            String[] parts = line.split(" ", 4);
            values.put(parts[1] + " " + parts[2], parts);
        }
        for (Map.Entry<String, List<Path>> lib : libSymbols.entrySet()) {
            Map<String, Set<String>> byType = new TreeMap<>();
            for (Path rTxt : lib.getValue()) {
                for (String line : Files.readAllLines(rTxt)) {
                    String[] parts = line.split(" ", 4);
                    // Symbols the app's R.txt lacks are dropped from the library R.
                    String[] v = values.get(parts[1] + " " + parts[2]);
                    if (v != null) {
                        // "{ 0x7f010000,0x7f010001 }" is stripped of braces, trimmed and
                        // rewrapped, giving "{ 0x7f010000,0x7f010001 }".
                        String value = v[0].equals("int[]") ? "{ " + v[3].replaceAll("[{}]", "").trim() + " }" : v[3];
                        // A TreeSet orders fields by text and drops duplicates when several R.txt
                        // files in one package list the same symbol.
                        byType.computeIfAbsent(parts[1], k -> new TreeSet<>())
                                .add("    public static " + v[0] + " " + parts[2] + " = " + value + ";");
                    }
                }
            }
            StringBuilder sb = new StringBuilder("package " + lib.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, Set<String>> t : byType.entrySet()) {
                sb.append("  public static final class ").append(t.getKey()).append(" {\n");
                t.getValue().forEach(l -> sb.append(l).append('\n'));
                sb.append("  }\n");
            }
            // For package a.b.c the file becomes gen/a/b/c/R.java.
            Path out = gen.resolve(lib.getKey().replace('.', '/') + "/R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, sb.append("}\n").toString());
        }
    }
}
