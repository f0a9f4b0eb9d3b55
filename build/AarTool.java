/*
 * Prepares Android resources and library classes for a Maven build that uses aapt v1, as one
 * linear pass in main. The static arg map is filled first from the name=value arguments, and both
 * main and newest read it. The work folder keeps state between runs: a stamp for the whole step
 * and a .done marker for each unpacked AAR. Unpacked libraries go through rewriteRes, then a
 * single aapt run produces the apk and an R.txt. TypeSwap exchanges two type ids in the apk, and
 * the same swap applied to the R.txt values builds the table that checkCommittedR and
 * writeLibraryR read.
 */
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by Maven (exec-maven-plugin, generate-sources). For each AAR: puts its classes.jar
 * (and libs/*.jar) into the class output folder, rewrites what Debian's aapt v1 can't read in its
 * res/, then runs aapt once over the app's res and every library's res, writes one R class per
 * library package (only the names that library's R.txt lists, with the numbers of the compiled
 * table), checks that the committed app R.java agrees with the table, and writes Robolectric's
 * test_config.properties.
 */
public class AarTool {
    /**
     * Type id that anim gets while aapt runs, with type 1 left to attr; TypeSwap later exchanges
     * types 1 and 0x02, so anim ends up at type 1, as the committed R expects.
     */
    static final int ANIM_BUILD_TYPE = 0x02;
    /** The arguments Maven passes, as name=value. */
    static Map<String, String> arg = new HashMap<>();

    /**
     * The order of steps is fixed: AARs are unpacked and their res rewritten before aapt, aapt
     * must finish before its R.txt is read, and the table must exist before the committed R is
     * checked and library R classes are written.
     */
    public static void main(String[] args) throws Exception {
        // Each argument is split at its first '=', so a value may itself contain '='. An argument
        // with no '=' makes substring throw, and a repeated name keeps its last value.
        for (String s : args) { int i = s.indexOf('='); arg.put(s.substring(0, i), s.substring(i + 1)); }
        Path work = Paths.get(arg.get("work")), apk = Paths.get(arg.get("apk")), gen = Paths.get(arg.get("gen"));
        Path classes = Paths.get(arg.get("classes")), testClasses = Paths.get(arg.get("testClasses"));
        Files.createDirectories(work);
        List<Path> aars = list(Paths.get(arg.get("aarFiles")), ".aar");
        List<Path> testAars = list(Paths.get(arg.get("testAarFiles")), ".aar");
        Path stamp = work.resolve("stamp");
        // Everything is skipped only when the stamp and the three key outputs exist and no input
        // is newer than the stamp. The stamp is written last, so a run that throws keeps the older
        // stamp, and the inputs that triggered that run still count as newer next time.
        if (Files.exists(stamp) && Files.exists(apk) && Files.exists(classes.resolve("androidx"))
                && Files.exists(testClasses.resolve("com/android/tools/test_config.properties"))
                && newest(stamp, aars, testAars) <= Files.getLastModifiedTime(stamp).toMillis()) {
            System.out.println("AarTool: up to date");
            return;
        }
        Files.createDirectories(classes);
        Files.createDirectories(testClasses);
        List<String> resDirs = new ArrayList<>();
        // Maps a library package name to that library's R.txt. The TreeMap keeps generated R
        // classes in package order, and if two AARs share a package, only the later one in sorted
        // file order is kept.
        Map<String, Path> libs = new TreeMap<>();
        for (Path aar : aars) {
            // Each AAR unpacks into a folder named after its file with .aar removed, e.g. foo.aar
            // into work/foo.
            Path dir = work.resolve(aar.getFileName().toString().replace(".aar", ""));
            // The .done marker is written only after unzip and rewriteRes succeed, so a
            // half-unpacked folder is redone. The folder is also redone when the AAR is newer than
            // its marker.
            if (!Files.exists(dir.resolve(".done")) || Files.getLastModifiedTime(aar).toMillis()
                    > Files.getLastModifiedTime(dir.resolve(".done")).toMillis()) {
                // Clearing the folder first keeps files left by an older AAR out of the res that
                // aapt reads.
                deleteTree(dir);
                unzip(aar, dir);
                if (Files.isDirectory(dir.resolve("res"))) rewriteRes(dir.resolve("res"));
                Files.writeString(dir.resolve(".done"), "");
            }
            // Runs on every pass, even for cached folders, so the class output is refilled after
            // it has been cleaned.
            extractClasses(dir, classes);
            if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res").toString());
            Path rtxt = dir.resolve("R.txt");
            // Only libraries with a non-empty R.txt and a package attribute in their manifest get
            // a generated R class.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
                // The package is taken by regex from the library's plain-text manifest, and the
                // first match wins.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) libs.put(m.group(1), rtxt);
            }
        }
        // Test AARs are always unpacked afresh, with no .done cache, and contribute only classes;
        // their res never reach aapt.
        for (Path aar : testAars) {
            Path dir = work.resolve("test-" + aar.getFileName().toString().replace(".aar", ""));
            deleteTree(dir);
            unzip(aar, dir);
            extractClasses(dir, testClasses);
        }

        // API 31 framework attrs at their real public ids: lStar, so core's styleable keeps the field,
        // and the manifest's dataExtractionRules.
        Path ext = work.resolve("android-ext");
        Files.createDirectories(ext.resolve("res/values"));
        Files.writeString(ext.resolve("AndroidManifest.xml"), "<manifest package=\"android\"/>\n");
        Files.writeString(ext.resolve("res/values/attrs.xml"), "<resources><attr name=\"lStar\" format=\"float\"/>"
                + "<public type=\"attr\" name=\"lStar\" id=\"0x01010647\"/>"
                + "<attr name=\"dataExtractionRules\" format=\"reference\"/>"
                + "<public type=\"attr\" name=\"dataExtractionRules\" id=\"0x0101063e\"/></resources>\n");
        // The resulting apk is given to the main aapt run as a second -I, so references to
        // android:lStar and android:dataExtractionRules resolve to the ids pinned here.
        run("aapt", "package", "-f", "-x", "-M", ext.resolve("AndroidManifest.xml").toString(),
                "-S", ext.resolve("res").toString(), "-F", ext.resolve("android-ext.apk").toString());

        // The manifest with its placeholders filled, as a merged manifest would be.
        String pkg = arg.get("appPackage");
        Path manifest = work.resolve("AndroidManifest.xml");
        // Only the literal ${applicationId} is filled in, and any other placeholder stays as
        // written. Robolectric is later pointed at this copy.
        Files.writeString(manifest, Files.readString(Paths.get(arg.get("manifest"))).replace("${applicationId}", pkg));

        // aapt v1 insists that attr is type 1, where the committed R has anim. The app's res goes to
        // aapt with anim pinned at ANIM_BUILD_TYPE, and the two type ids are swapped in the output.
        Path appRes = work.resolve("app-res");
        // The app's res is copied so that the navigation move and the public.xml edit never touch
        // the source tree. Deleting first drops files left by an earlier run.
        deleteTree(appRes);
        copyTree(Paths.get(arg.get("res")), appRes);
        // aapt v1 knows no navigation folder: each graph goes to xml/ and navigation/<name> becomes an
        // alias of it, which Resources resolves when the graph is inflated.
        Path nav = appRes.resolve("navigation");
        if (Files.isDirectory(nav)) {
            StringBuilder aliases = new StringBuilder("<resources>\n");
            for (Path f : list(nav, ".xml")) {
                String name = f.getFileName().toString().replace(".xml", "");
                // Files.move creates no parent folders, so the app's res must already have xml/,
                // and values/ for the alias file; e.g. navigation/main.xml becomes
                // xml/navigation_graph_main.xml.
                Files.move(f, appRes.resolve("xml/navigation_graph_" + name + ".xml"));
                aliases.append("<item type=\"navigation\" name=\"").append(name)
                        .append("\">@xml/navigation_graph_").append(name).append("</item>\n");
            }
            // Each moved graph gets one alias such as <item type="navigation"
            // name="main">@xml/navigation_graph_main</item>.
            Files.writeString(appRes.resolve("values/navigation_aliases.xml"), aliases + "</resources>\n");
            deleteTree(nav);
        }
        // The app's res must contain values/public.xml. Only anim entries whose type attribute
        // comes before the id are moved, e.g. id="0x7f010003" becomes id="0x7f020003", and other
        // types keep their pinned ids.
        Path pub = appRes.resolve("values/public.xml");
        Files.writeString(pub, Files.readString(pub).replaceAll("(type=\"anim\"[^>]*id=\"0x7f)01",
                "$1" + String.format("%02x", ANIM_BUILD_TYPE)));

        Path rOut = work.resolve("aapt-java");
        deleteTree(rOut);
        Files.createDirectories(rOut);
        // -m writes R.java under package folders in aapt-java, and --auto-add-overlay lets the
        // library folders add new resources. --output-text-symbols puts the R.txt that is read
        // next into work. The app's res is the first -S.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", arg.get("framework"), "-I", ext.resolve("android-ext.apk").toString(),
                "-J", rOut.toString(), "-F", apk.toString(), "--output-text-symbols", work.toString(),
                "-S", appRes.toString()));
        // Library folders follow in AAR file-name order, so the command does not depend on
        // directory listing order.
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        run(cmd.toArray(new String[0]));

        // After the swap, type 1 in the apk is anim and type 0x02 is attr, matching the committed
        // R; the apk is rewritten in place.
        TypeSwap.apk(apk, 1, ANIM_BUILD_TYPE);
        Map<String, String> table = new HashMap<>();      // "type name" -> value text
        // Each R.txt line is kind, type, name and value; e.g. "int anim fade 0x7f020000" is stored
        // under key "anim fade" as "0x7f010000". For an int[] styleable the value is the whole
        // brace list, with every app id in it swapped the same way. Lines with fewer than four
        // parts are skipped, and a repeated key keeps its last value.
        for (String line : Files.readAllLines(work.resolve("R.txt"))) {
            String[] p = line.split(" ", 4);
            if (p.length == 4) table.put(p[1] + " " + p[2], TypeSwap.text(p[3], 1, ANIM_BUILD_TYPE));
        }
        // This check runs before gen is cleared, so a mismatch throws and leaves the library R
        // files from the last run in place.
        checkCommittedR(Paths.get(arg.get("committedR")), table);

        deleteTree(gen);
        for (Map.Entry<String, Path> e : libs.entrySet()) writeLibraryR(gen, e.getKey(), e.getValue(), table);

        Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        // Points Robolectric at the filled manifest, the swapped apk and the app package. Absolute
        // paths keep these entries valid from any working folder.
        Files.writeString(cfg, "android_merged_manifest=" + manifest.toAbsolutePath() + "\n"
                + "android_resource_apk=" + apk.toAbsolutePath() + "\n"
                + "android_custom_package=" + pkg + "\n");
        // Written last; its modification time is what later runs compare their inputs against.
        Files.writeString(stamp, "");
    }

    /**
     * Returns the files in dir whose path ends with suffix, sorted by path. A missing dir gives an
     * empty list, not an error.
     */
    static List<Path> list(Path dir, String suffix) throws IOException {
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(suffix)).sorted().collect(Collectors.toList());
        }
    }

    /** The newest input: this tool, the pom, the manifest, the res tree and the AARs. */
    static long newest(Path stamp, List<Path> aars, List<Path> testAars) throws IOException {
        List<Path> in = new ArrayList<>(aars);
        in.addAll(testAars);
        in.add(Paths.get(arg.get("manifest")));
        in.add(Paths.get(arg.get("committedR")));
        // The pom and this tool are found three folders above the manifest's path, so the manifest
        // argument must sit at that depth in the project.
        in.add(Paths.get(arg.get("manifest")).getParent().getParent().getParent().resolve("pom.xml"));
        in.add(Paths.get(arg.get("manifest")).getParent().getParent().getParent().resolve("build/AarTool.java"));
        long max = 0;
        // A listed file that does not exist is skipped instead of failing.
        for (Path p : in) if (Files.exists(p)) max = Math.max(max, Files.getLastModifiedTime(p).toMillis());
        // Every file and folder under res counts, so adding or deleting a resource changes a
        // folder's time and triggers a rerun.
        try (Stream<Path> s = Files.walk(Paths.get(arg.get("res")))) {
            for (Path p : (Iterable<Path>) s::iterator) max = Math.max(max, Files.getLastModifiedTime(p).toMillis());
        }
        return max;
    }

    static void run(String... cmd) throws Exception {
        // Stderr is merged into stdout and read to the end before waitFor, so the child never
        // stalls on a full pipe. The output is printed only when the exit code is non-zero.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            System.err.println(out);
            throw new RuntimeException("failed: " + String.join(" ", cmd).substring(0, 200));
        }
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Entries whose normalized path leaves dir, such as ../x, are skipped. A later
                // entry with the same path overwrites an earlier one.
                Path out = dir.resolve(e.getName()).normalize();
                if (!out.startsWith(dir)) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void extractClasses(Path dir, Path classes) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        jars.addAll(list(dir.resolve("libs"), ".jar"));
        for (Path jar : jars) {
            try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
                for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                    if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
                    Path out = classes.resolve(e.getName()).normalize();
                    if (!out.startsWith(classes)) continue;
                    Files.createDirectories(out.getParent());
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                // Files.walk lists a folder before its contents, so each target folder exists
                // before any file is copied into it.
                Path q = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(q);
                else Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse path order puts each child before its parent, e.g. a/b/c.xml, then a/b, then
            // a, so every folder is already empty when it is deleted.
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }

    /**
     * Matches an API qualifier at the end of a res folder name, e.g. values-v31 gives 31.
     */
    static final Pattern QUALIFIER_API = Pattern.compile("-v(\\d+)$");
    /**
     * DOTALL lets a macro body span lines, and the lazy .*? stops at the first closing tag.
     */
    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">(.*?)</macro>", Pattern.DOTALL);
    static final Pattern STYLEABLE = Pattern.compile("<declare-styleable[^>]*>.*?</declare-styleable>", Pattern.DOTALL);
    /**
     * Matches an android: attr, either self-closed or with a body up to its first </attr>; group 1
     * is the full android: name.
     */
    static final Pattern ANDROID_ATTR = Pattern.compile("<attr [^>]*?name=\"(android:[^\"]+)\"[^>]*?(/>|>.*?</attr>)", Pattern.DOTALL);

    /** Rewrites what aapt v1 rejects in AGP-8-era library resources (see ../shared/BUILD-NOTES.md). */
    static void rewriteRes(Path res) throws IOException {
        // Maps each macro name to its trimmed body. Macros are gathered from every xml file before
        // any file is rewritten, so a reference resolves whichever file defines the macro.
        Map<String, String> macros = new HashMap<>();
        List<Path> dirs;
        try (Stream<Path> s = Files.list(res)) { dirs = s.collect(Collectors.toList()); }
        for (Path d : dirs) {
            Matcher q = QUALIFIER_API.matcher(d.getFileName().toString());
            // e.g. values-v30 and layout-v31 are removed whole, while values-v29 is kept.
            if (q.find() && Integer.parseInt(q.group(1)) >= 30) deleteTree(d);   // API 30+ framework names
        }
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        for (Path f : files) {
            Matcher m = MACRO.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Path f : files) {
            String s = Files.readString(f), o = s;
            String dir = f.getParent().getFileName().toString();
            if (dir.startsWith("values")) {
                // <id name="x"/> becomes <item type="id" name="x"/>; an id written with a body is
                // not matched.
                s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                // Macro definitions are dropped here, after their bodies were collected above.
                s = MACRO.matcher(s).replaceAll("");
                // Only dimens whose text ends in %, e.g. 50%, become generic dimen items.
                s = s.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
                // Inside each declare-styleable, every android: attr becomes a bare <attr
                // name="android:..."/>, and a later attr with the same name in that styleable is
                // removed. E.g. two android:textColor attrs with formats leave one bare entry.
                // Text outside the styleables is copied unchanged by appendTail.
                Matcher st = STYLEABLE.matcher(s);
                StringBuilder sb = new StringBuilder();
                while (st.find()) {
                    Set<String> seen = new HashSet<>();
                    Matcher at = ANDROID_ATTR.matcher(st.group());
                    StringBuilder ib = new StringBuilder();
                    while (at.find()) {
                        at.appendReplacement(ib, Matcher.quoteReplacement(seen.add(at.group(1))
                                ? "<attr name=\"" + at.group(1) + "\"/>" : ""));
                    }
                    at.appendTail(ib);
                    st.appendReplacement(sb, Matcher.quoteReplacement(ib.toString()));
                }
                st.appendTail(sb);
                s = sb.toString();
            } else if (dir.startsWith("layout") || dir.startsWith("menu") || dir.startsWith("navigation")) {
                // Every quoted @id/ reference becomes @+id/, which defines the id when no other
                // file does.
                s = s.replace("\"@id/", "\"@+id/");
            }
            // References in any folder are replaced by the macro body, and an unknown macro name
            // is left as written.
            if (s.contains("@macro/")) {
                Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(s);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
                m.appendTail(sb);
                s = sb.toString();
            }
            // A file is written back only when something changed, so untouched files keep their
            // times.
            if (!s.equals(o)) Files.writeString(f, s);
        }
    }

    /** Every int of the committed R.java must be the number aapt gave that name. */
    static void checkCommittedR(Path committed, Map<String, String> table) throws IOException {
        List<String> bad = new ArrayList<>();
        // Holds the most recent nested class name, so each field is checked under the type of the
        // class it sits in.
        String type = null;
        for (String line : Files.readAllLines(committed)) {
            Matcher c = Pattern.compile("class (\\w+) \\{").matcher(line);
            if (c.find()) { type = c.group(1); continue; }
            // Only lines of exactly the form "public static int name = digits;" are checked, so
            // int[] styleable fields are not compared.
            Matcher f = Pattern.compile("public static int (\\w+) = (\\d+);").matcher(line);
            if (!f.find()) continue;
            String v = table.get(type + " " + f.group(1));
            // Both sides are compared as numbers, with the table's hex text decoded; e.g.
            // 0x7f010000 equals a committed 2130771968.
            if (v == null || Long.decode(v) != Long.parseLong(f.group(2))) {
                bad.add(type + "." + f.group(1) + "=" + f.group(2) + " table=" + (v == null ? "missing" : Long.decode(v)));
            }
        }
        // All mismatches are gathered first, so a single exception lists every disagreeing field.
        if (!bad.isEmpty()) {
            throw new RuntimeException("committed R.java disagrees with aapt (define the resource, pin it in public.xml): " + bad);
        }
    }

    /** One R class for a library: the names its R.txt lists, numbered as the app's table numbers them. */
    static void writeLibraryR(Path gen, String pkg, Path rtxt, Map<String, String> table) throws IOException {
        // Types come out in name order, and each class lists its fields in R.txt order.
        Map<String, List<String>> byType = new TreeMap<>();
        for (String line : Files.readAllLines(rtxt)) {
            String[] p = line.split(" ", 4);
            if (p.length < 3) continue;
            String kind = p[0], type = p[1], name = p[2];
            // A name missing from the app table gets 0, or an empty { } for int[]. Otherwise an
            // int[] takes the table's brace list, e.g. { 0x7f010000, 0x0101009b }.
            String v = table.getOrDefault(type + " " + name, kind.equals("int[]") ? "{ }" : "0");
            byType.computeIfAbsent(type, k -> new ArrayList<>()).add("public static " + kind + " " + name + " = " + v + ";");
        }
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, List<String>> e : byType.entrySet()) {
            sb.append("  public static final class ").append(e.getKey()).append(" {\n");
            for (String f : e.getValue()) sb.append("    ").append(f).append('\n');
            sb.append("  }\n");
        }
        sb.append("}\n");
        // Written to gen under the package's folders, e.g. androidx.core goes to
        // gen/androidx/core/R.java.
        Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, sb.toString());
    }
}

/**
 * Swaps two type ids of the app package (0x7f) in a compiled apk: the type chunks and type names of
 * resources.arsc, and every resource id in it and in the compiled XML files (values, bag keys,
 * parents, XML resource maps and attribute values).
 */
class TypeSwap {
    /**
     * Only ids of package 0x7f are changed, and only their type byte. E.g. id(0x7f010005, 1, 2)
     * gives 0x7f020005, id(0x7f020005, 1, 2) gives 0x7f010005, and 0x01010000 comes back
     * unchanged.
     */
    static int id(int v, int t1, int t2) {
        if ((v >>> 24) != 0x7f) return v;
        int t = (v >>> 16) & 0xff;
        if (t == t1) return (v & 0xff00ffff) | (t2 << 16);
        if (t == t2) return (v & 0xff00ffff) | (t1 << 16);
        return v;
    }

    /**
     * Rewrites each lowercase eight-digit hex literal, e.g. "{ 0x7f010000, 0x7f020001 }" becomes
     * "{ 0x7f020000, 0x7f010001 }". Parsing as long before the int cast accepts values with the
     * top bit set.
     */
    static String text(String value, int t1, int t2) {
        Matcher m = Pattern.compile("0x[0-9a-f]{8}").matcher(value);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(sb, String.format("0x%08x", id((int) Long.parseLong(m.group().substring(2), 16), t1, t2)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Copies every entry into a .tmp sibling, patching resources.arsc and each .xml entry in
     * memory, then moves the copy over the apk. All other entries are copied byte for byte.
     */
    static void apk(Path apk, int t1, int t2) throws IOException {
        Path tmp = apk.resolveSibling(apk.getFileName() + ".tmp");
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(apk));
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] b = in.readAllBytes();
                if (e.getName().equals("resources.arsc")) table(ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN), t1, t2);
                else if (e.getName().endsWith(".xml")) xml(ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN), 0, t1, t2);
                ZipEntry o = new ZipEntry(e.getName());
                // A STORED entry must have its size, compressed size and CRC set before
                // putNextEntry. Other entries use the stream's default deflate method.
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(b);
                    o.setMethod(ZipEntry.STORED);
                    o.setSize(b.length);
                    o.setCompressedSize(b.length);
                    o.setCrc(crc.getValue());
                }
                out.putNextEntry(o);
                out.write(b);
                out.closeEntry();
            }
        }
        Files.move(tmp, apk, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * dataType is the fourth byte and data starts at offset 4. Only the four dataType codes tested
     * here have their data run through id, so plain numbers that look like ids are left alone.
     */
    static void value(ByteBuffer b, int at, int t1, int t2) {      // Res_value: size, res0, dataType, data
        int type = b.get(at + 3) & 0xff;
        if (type == 0x01 || type == 0x02 || type == 0x07 || type == 0x08) b.putInt(at + 4, id(b.getInt(at + 4), t1, t2));
    }

    static void table(ByteBuffer b, int t1, int t2) {
        // Reads the table header size and total size, then steps through the top-level chunks by
        // their own sizes. Only the package chunk with id 0x7f is patched.
        int pos = b.getShort(2) & 0xffff, end = b.getInt(4);
        while (pos < end) {
            int type = b.getShort(pos) & 0xffff, size = b.getInt(pos + 4);
            if (type == 0x0200 && b.getInt(pos + 8) == 0x7f) pkg(b, pos, t1, t2);
            pos += size;
        }
    }

    static void pkg(ByteBuffer b, int start, int t1, int t2) {
        // The type-strings offset comes after the chunk header, the package id and the 256-byte
        // name, and it is relative to the package start.
        int typeStrings = start + b.getInt(start + 8 + 4 + 256);
        // The type names: swapping the two offsets swaps the names at indexes t1-1 and t2-1.
        int offs = typeStrings + (b.getShort(typeStrings + 2) & 0xffff);
        int o1 = b.getInt(offs + 4 * (t1 - 1)), o2 = b.getInt(offs + 4 * (t2 - 1));
        b.putInt(offs + 4 * (t1 - 1), o2);
        b.putInt(offs + 4 * (t2 - 1), o1);
        // Walks the chunks that follow the package header, up to the end of the package.
        int pos = start + (b.getShort(start + 2) & 0xffff), end = start + b.getInt(start + 4);
        while (pos < end) {
            int type = b.getShort(pos) & 0xffff, header = b.getShort(pos + 2) & 0xffff, size = b.getInt(pos + 4);
            // Both chunk kinds carry the type id in the byte at offset 8, and it is swapped the
            // same way as an id's type byte.
            if (type == 0x0202 || type == 0x0201) {
                int t = b.get(pos + 8) & 0xff;
                if (t == t1) b.put(pos + 8, (byte) t2);
                else if (t == t2) b.put(pos + 8, (byte) t1);
            }
            if (type == 0x0201) {
                // count entry offsets follow the chunk header, and entries is where the entry data
                // begins. An offset of -1 marks an absent entry.
                int count = b.getInt(pos + 12), entries = pos + b.getInt(pos + 16);
                for (int i = 0; i < count; i++) {
                    int off = b.getInt(pos + header + 4 * i);
                    if (off == -1) continue;
                    int e = entries + off, esize = b.getShort(e) & 0xffff, flags = b.getShort(e + 2) & 0xffff;
                    // An entry with the low flag bit set is read as a map: a parent id at offset
                    // 8, a count at 12, then that many 12-byte items, each a key id followed by a
                    // value. E.g. esize 16 and count 2 put the items at e+16 and e+28.
                    if ((flags & 1) != 0) {
                        b.putInt(e + 8, id(b.getInt(e + 8), t1, t2));
                        int n = b.getInt(e + 12);
                        for (int k = 0, m = e + esize; k < n; k++, m += 12) {
                            b.putInt(m, id(b.getInt(m), t1, t2));
                            value(b, m + 4, t1, t2);
                        }
                    } else {
                        // Otherwise a single value follows directly after the entry header.
                        value(b, e + esize, t1, t2);
                    }
                }
            }
            pos += size;
        }
    }

    static void xml(ByteBuffer b, int start, int t1, int t2) {
        // Any entry not starting with chunk type 0x0003, such as a plain-text xml file, is left as
        // it is.
        if ((b.getShort(start) & 0xffff) != 0x0003) return;
        int pos = start + (b.getShort(start + 2) & 0xffff), end = start + b.getInt(start + 4);
        while (pos < end) {
            int type = b.getShort(pos) & 0xffff, header = b.getShort(pos + 2) & 0xffff, size = b.getInt(pos + 4);
            if (type == 0x0180) {
                // The whole body of this chunk is read as four-byte ids, and each one is run
                // through id.
                for (int i = pos + header; i < pos + size; i += 4) b.putInt(i, id(b.getInt(i), t1, t2));
            } else if (type == 0x0102) {
                // Past the node header, the element's attribute start, attribute size and
                // attribute count sit at offsets 8, 10 and 12. Each attribute's value starts 12
                // bytes into it.
                int ext = pos + header;
                int attrStart = b.getShort(ext + 8) & 0xffff, attrSize = b.getShort(ext + 10) & 0xffff;
                int n = b.getShort(ext + 12) & 0xffff;
                for (int i = 0; i < n; i++) value(b, ext + attrStart + i * attrSize + 12, t1, t2);
            } else if (type == 0x0104) {
                // This chunk holds one value, four bytes past its header.
                value(b, pos + header + 4, t1, t2);
            }
            pos += size;
        }
    }
}
