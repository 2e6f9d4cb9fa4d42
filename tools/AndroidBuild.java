/*
 * Prepares a Maven build of an Android app for tools that do not read AARs. main parses key=value
 * arguments, then calls copySources, mergeClasses, frameworkAttrs, aapt through run, and verify,
 * in that order. mergeClasses fills rRefs with package names guessed from R references in main-AAR
 * classes, and main keeps only those that some AAR manifest declares; that decides the
 * --extra-packages list. frameworkAttrs must run before resource extraction, because fixXml uses
 * its attribute set. aapt writes R.txt into the work dir, and verify then reads it.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build-time helper run by exec-maven-plugin (java single-file source, JDK 11+), after
 * maven-dependency-plugin copied the AAR dependencies to target/aars/{main,test}.
 *
 * <ol>
 *   <li>Unpacks classes.jar (and libs/*.jar) of every main AAR into target/classes and of every
 *       test AAR into target/test-classes, so kotlinc, javac and surefire see them without any
 *       class-path trickery. META-INF/services files are concatenated, clashing *.kotlin_module
 *       files are renamed, other clashes are reported.
 *   <li>Extracts each main AAR's res/ (fixing what aapt v1 cannot read: the AAPT2 {@code <id/>}
 *       shorthand and android: attributes newer than the API-29 framework-res) and runs aapt v1
 *       once over app res + all library res, with --extra-packages for every library package
 *       whose classes use its R class. Produces target/resources.ap_ and R.java files with the
 *       ids of that table in target/generated-sources/aapt.
 *   <li>Drops aapt's R.java of the app package (the hand-written one is used) after checking
 *       that every id in the hand-written R.java equals the id aapt assigned.
 *   <li>Writes com/android/tools/test_config.properties for Robolectric into target/test-classes.
 *   <li>Copies src/main/java to target/src-main, less the files listed in tools/excluded.txt (sources
 *       that don't compile yet); the compile reads that copy.
 * </ol>
 *
 * Arguments: key=value; see defaults in main().
 */
public class AndroidBuild {
  /**
   * Matched against raw manifest text, not parsed XML, and find() takes the first occurrence of
   * package="…" anywhere in the file.
   */
  static final Pattern PKG = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"");

  /**
   * Each argument is split at its first '=', so a value may itself contain '='. A repeated key
   * keeps the last value. An argument with no '=' makes substring(0, -1) throw
   * StringIndexOutOfBoundsException.
   */
  public static void main(String[] argv) throws Exception {
    Map<String, String> a = new HashMap<>();
    for (String s : argv) {
      int i = s.indexOf('=');
      a.put(s.substring(0, i), s.substring(i + 1));
    }
    // Absolute and normalized so that base.relativize(apk) works in the closing summary. Each
    // resolve below returns its argument unchanged when that argument is already absolute.
    Path base = Paths.get(a.getOrDefault("basedir", ".")).toAbsolutePath().normalize();
    Path target = base.resolve(a.getOrDefault("target", "target"));
    Path manifest = base.resolve(a.getOrDefault("manifest", "src/main/AndroidManifest.xml"));
    Path appRes = base.resolve(a.getOrDefault("res", "src/main/res"));
    Path javaSrc = base.resolve(a.getOrDefault("javaSrc", "src/main/java"));
    String aapt = a.getOrDefault("aapt", "aapt");
    // Unlike the paths above, frameworkRes is not resolved against base, so a relative value is
    // taken from the JVM's working directory.
    Path framework = Paths.get(a.getOrDefault("frameworkRes", "/usr/share/android-framework-res/framework-res.apk"));
    // With "fail", verify throws on any mismatching id; any other value only prints the
    // mismatches.
    String verifyR = a.getOrDefault("verifyR", "fail");
    Path genDir = target.resolve("generated-sources/aapt");
    Path work = target.resolve("aapt");
    Path apk = target.resolve("resources.ap_");
    Path testClasses = target.resolve("test-classes");

    long t0 = System.nanoTime();
    copySources(javaSrc, target.resolve("src-main"), base.resolve("tools/excluded.txt"));
    Set<String> rRefs = new TreeSet<>();
    List<Path> mainAars = list(target.resolve("aars/main"));
    List<Path> testAars = list(target.resolve("aars/test"));
    mergeClasses(mainAars, target.resolve("classes"), rRefs);
    // Test AARs are scanned into a throwaway set, so only classes from main AARs decide which
    // library R classes aapt generates.
    mergeClasses(testAars, testClasses, new TreeSet<>());

    // ---- resources
    Set<String> fwAttrs = frameworkAttrs(aapt, framework);
    // Cleared first so that a file from an earlier AAR version cannot stay in that AAR's res dir
    // and reach aapt.
    deleteTree(work.resolve("libres"));
    List<Path> resDirs = new ArrayList<>();
    Set<String> extraPackages = new TreeSet<>();
    Map<String, String> libPkgs = new LinkedHashMap<>();
    for (Path aar : mainAars) {
      try (ZipFile z = new ZipFile(aar.toFile())) {
        ZipEntry me = z.getEntry("AndroidManifest.xml");
        // An AAR without a manifest, or without package= in it, is skipped entirely, including its
        // res/.
        if (me == null) continue;
        Matcher m = PKG.matcher(new String(z.getInputStream(me).readAllBytes(), StandardCharsets.UTF_8));
        if (!m.find()) continue;
        String pkg = m.group(1);
        libPkgs.put(pkg, aar.getFileName().toString());
        // Only libraries whose R class is referenced somewhere in main-AAR code get an R.java. For
        // example, the guess "Landroidx.appcompat" from scanR matches no package and drops out.
        if (rRefs.contains(pkg)) extraPackages.add(pkg);
        // stripExt cuts at the last dot, so lib-1.2.aar extracts to libres/lib-1.2/res.
        Path out = work.resolve("libres").resolve(stripExt(aar.getFileName().toString())).resolve("res");
        boolean any = false;
        for (ZipEntry e : java.util.Collections.list(z.entries())) {
          String n = e.getName();
          if (e.isDirectory() || !n.startsWith("res/")) continue;
          byte[] bytes = z.getInputStream(e).readAllBytes();
          // Only XML passes through fixXml; other files such as images are written byte for byte.
          if (n.endsWith(".xml")) bytes = fixXml(n, bytes, fwAttrs, aar.getFileName().toString());
          Path f = out.resolve(n.substring(4));
          Files.createDirectories(f.getParent());
          Files.write(f, bytes);
          any = true;
        }
        if (any) resDirs.add(out);
      }
    }
    // Extra packages may be separated by ':' or ','; blank pieces are ignored.
    if (a.containsKey("extraRPackages")) {
      for (String p : a.get("extraRPackages").split("[:,]")) if (!p.isBlank()) extraPackages.add(p.trim());
    }
    String appPkg = pkgOf(manifest);
    // aapt already writes the R class of the manifest package, so that package is not passed again
    // as an extra one.
    extraPackages.remove(appPkg);

    // Wiped so that R.java files of packages no longer in extraPackages do not stay behind for the
    // compiler.
    deleteTree(genDir);
    Files.createDirectories(genDir);
    Files.createDirectories(work);
    // -m puts R.java under package directories in -J. --auto-add-overlay lets the later -S dirs
    // add resources, not only override them. --output-text-symbols writes the R.txt that verify
    // reads.
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
        "-M", manifest.toString(), "-I", framework.toString(),
        "-F", apk.toString(), "-J", genDir.toString(), "--output-text-symbols", work.toString()));
    if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); } // first -S wins
    // Library dirs follow in the sorted AAR file-name order from list(), so between two libraries
    // the earlier name takes precedence.
    for (Path d : resDirs) { cmd.add("-S"); cmd.add(d.toString()); }
    if (!extraPackages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extraPackages)); }
    run(cmd);

    // ---- app R: keep the hand-written one, check its ids against aapt's table
    Path genAppR = genDir.resolve(appPkg.replace('.', '/')).resolve("R.java");
    // The hand-written R.java is read from javaSrc, not from the src-main copy.
    Path handR = javaSrc.resolve(appPkg.replace('.', '/')).resolve("R.java");
    // With no hand-written R.java, aapt's generated app R stays in genDir and no ids are checked.
    if (Files.exists(handR)) {
      Files.deleteIfExists(genAppR);
      verify(handR, work.resolve("R.txt"), verifyR);
    }

    // ---- Robolectric config
    Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    // Paths go through esc, because the properties format treats backslash and colon specially.
    String props = "# written by tools/AndroidBuild.java\n"
        + "android_merged_manifest=" + esc(manifest) + "\n"
        + "android_resource_apk=" + esc(apk) + "\n"
        + "android_custom_package=" + appPkg + "\n";
    Files.writeString(cfg, props);
    System.out.printf("[android-build] %d main + %d test AARs unpacked, %d res dirs, R for %d library packages, %s (%d ms)%n",
        mainAars.size(), testAars.size(), resDirs.size(), extraPackages.size(), base.relativize(apk),
        (System.nanoTime() - t0) / 1_000_000);
  }

  static void copySources(Path from, Path to, Path excludedList) throws IOException {
    Set<String> excluded = new TreeSet<>();
    if (Files.exists(excludedList)) {
      for (String l : Files.readAllLines(excludedList)) {
        String t = l.replaceAll("#.*", "").trim();
        if (!t.isEmpty()) excluded.add(t);
      }
    }
    // The copy is rebuilt from scratch, so deleted sources disappear. This is also needed because
    // Files.copy without REPLACE_EXISTING throws when the target exists.
    deleteTree(to);
    int n = 0;
    try (Stream<Path> s = Files.walk(from)) {
      for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
        // Backslashes are turned into '/' so that entries in the excluded list also match on
        // Windows.
        String rel = from.relativize(f).toString().replace('\\', '/');
        if (excluded.contains(rel)) continue;
        Path d = to.resolve(rel);
        Files.createDirectories(d.getParent());
        Files.copy(f, d);
        n++;
      }
    }
    System.out.printf("[android-build] %d sources copied to %s, %d left out (tools/excluded.txt)%n", n, to, excluded.size());
  }

  /**
   * Escapes for java.util.Properties, where '\' starts an escape and ':' can end a key. For
   * example, C:\t becomes C\:\\t.
   */
  static String esc(Path p) {
    return p.toString().replace("\\", "\\\\").replace(":", "\\:");
  }

  /**
   * A missing directory gives an empty list. Sorting fixes the order that decides which AAR owns a
   * duplicate class and the order of the -S dirs.
   */
  static List<Path> list(Path dir) throws IOException {
    if (!Files.isDirectory(dir)) return List.of();
    try (Stream<Path> s = Files.list(dir)) {
      return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
    }
  }

  /**
   * Callers pass names ending in .aar; a name without a dot would make substring throw.
   */
  static String stripExt(String n) {
    return n.substring(0, n.lastIndexOf('.'));
  }

  /**
   * A manifest with no package= stops the whole build here.
   */
  static String pkgOf(Path manifest) throws IOException {
    Matcher m = PKG.matcher(Files.readString(manifest));
    if (!m.find()) throw new IllegalStateException("no package= in " + manifest);
    return m.group(1);
  }

  // ------------------------------------------------------------------ classes

  static void mergeClasses(List<Path> aars, Path out, Set<String> rRefs) throws IOException {
    Files.createDirectories(out);
    // Maps each written entry path to the AAR that wrote it first. It is local to one call, so
    // main and test outputs are tracked separately.
    Map<String, String> owner = new HashMap<>();
    // A TreeMap, so the service files are written in sorted order once all AARs are read.
    Map<String, ByteArrayOutputStream> services = new TreeMap<>();
    for (Path aar : aars) {
      String an = aar.getFileName().toString();
      try (ZipFile z = new ZipFile(aar.toFile())) {
        for (ZipEntry je : java.util.Collections.list(z.entries())) {
          String jn = je.getName();
          // Nested jars are read as streams from the AAR, never extracted to disk.
          if (!(jn.equals("classes.jar") || (jn.startsWith("libs/") && jn.endsWith(".jar")))) continue;
          try (ZipInputStream zin = new ZipInputStream(z.getInputStream(je))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
              if (e.isDirectory()) continue;
              String n = e.getName();
              // Jar manifests, signature files and module descriptors describe a single jar, so
              // none of them is copied into the merged directory.
              if (n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")
                  || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) continue;
              byte[] b = zin.readAllBytes();
              if (n.startsWith("META-INF/services/")) {
                // Every provider file of the same name is appended, each followed by '\n', so one
                // jar's last line cannot run into the next jar's first.
                ByteArrayOutputStream o = services.computeIfAbsent(n, k -> new ByteArrayOutputStream());
                o.write(b);
                o.write('\n');
                continue;
              }
              // The scan runs before the duplicate check, so even a skipped duplicate still adds
              // its R references.
              if (n.endsWith(".class")) scanR(b, rRefs);
              if (owner.containsKey(n)) {
                // A clashing Kotlin module file is kept under a new name instead of being dropped.
                // For example, META-INF/x.kotlin_module from b-1.0.aar becomes
                // META-INF/x_b_1_0_aar.kotlin_module.
                if (n.endsWith(".kotlin_module")) {
                  n = n.substring(0, n.length() - ".kotlin_module".length()) + "_"
                      + an.replaceAll("[^A-Za-z0-9]", "_") + ".kotlin_module";
                } else {
                  // Compared with the copy already on disk; a byte-identical duplicate is skipped
                  // silently.
                  if (!java.util.Arrays.equals(b, Files.readAllBytes(out.resolve(n)))) {
                    System.out.println("[android-build] WARNING duplicate " + n + " in " + owner.get(n) + " and " + an + ", keeping the first");
                  }
                  continue;
                }
              }
              owner.put(n, an);
              Path f = out.resolve(n);
              Files.createDirectories(f.getParent());
              Files.write(f, b);
            }
          }
        }
      }
    }
    for (Map.Entry<String, ByteArrayOutputStream> s : services.entrySet()) {
      Path f = out.resolve(s.getKey());
      Files.createDirectories(f.getParent());
      Files.write(f, s.getValue().toByteArray());
    }
  }

  /**
   * ISO-8859-1 maps each byte to one char, so string indices equal byte offsets. For
   * "Landroidx/appcompat/R$id" the walk back stops before 'L' and yields "Landroidx.appcompat" and
   * "androidx.appcompat".
   */
  static void scanR(byte[] classBytes, Set<String> rRefs) {
    String s = new String(classBytes, StandardCharsets.ISO_8859_1);
    int i = 0;
    while ((i = s.indexOf("/R$", i)) >= 0) {
      int j = i;
      while (j > 0 && isIdent(s.charAt(j - 1))) j--;
      // the char before may be a descriptor 'L' or the low byte of a constant-pool length:
      // record both readings, the caller only keeps names that are library packages
      String p = s.substring(j, i);
      rRefs.add(p.replace('/', '.'));
      if (p.length() > 1) rRefs.add(p.substring(1).replace('/', '.'));
      // Scanning resumes after "/R$", so each occurrence is counted once.
      i += 3;
    }
  }

  /**
   * '/' counts as part of a name, so the walk back covers the whole internal class name.
   */
  static boolean isIdent(char c) {
    return Character.isLetterOrDigit(c) || c == '_' || c == '/';
  }

  // ------------------------------------------------------------------ resources
  static Set<String> frameworkAttrs(String aapt, Path framework) throws Exception {
    // stderr is merged into stdout, and all output is read before waitFor, so the process cannot
    // stall on a full pipe.
    Process p = new ProcessBuilder(aapt, "dump", "resources", framework.toString()).redirectErrorStream(true).start();
    Set<String> attrs = new TreeSet<>();
    Pattern sp = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/([A-Za-z0-9_]+):");
    try (InputStream in = p.getInputStream()) {
      for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
        Matcher m = sp.matcher(line);
        if (m.find()) attrs.add(m.group(1));
      }
    }
    // A failed or empty dump stops the build. An empty set would make fixXml strip every android:
    // attribute.
    if (p.waitFor() != 0 || attrs.isEmpty()) throw new IllegalStateException("cannot list attrs of " + framework);
    return attrs;
  }

  /**
   * Rewrites both <id name="x"/> and <id name="x"></id> to <item type="id" name="x"/>. Any other
   * attribute on the tag prevents a match.
   */
  static final Pattern ID_SHORT = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(?:/>|>\\s*</id>)");
  /**
   * An unknown attribute is renamed to a local float attr, android_foo, rather than removed.
   */
  static final Pattern STYLEABLE_ATTR = Pattern.compile("<attr\\s+name=\"android:([A-Za-z0-9_]+)\"\\s*/>");
  /**
   * Leading whitespace is part of the match, so a removed item takes its indentation with it.
   */
  static final Pattern STYLE_ITEM = Pattern.compile("\\s*<item\\s+name=\"android:([A-Za-z0-9_]+)\"[^>]*>[^<]*</item>");
  static final Pattern XML_ATTR = Pattern.compile("\\s+android:([A-Za-z0-9_]+)\\s*=\\s*\"[^\"]*\"");

  /** Makes AAPT2-era library XML digestible for aapt v1 + API-29 framework-res. */
  static byte[] fixXml(String name, byte[] bytes, Set<String> fw, String aar) {
    String s = new String(bytes, StandardCharsets.UTF_8);
    String o = s;
    // Also covers qualified folders such as res/values-v21.
    if (name.startsWith("res/values")) {
      s = ID_SHORT.matcher(s).replaceAll("<item type=\"id\" name=\"$1\"/>");
      s = replace(s, STYLEABLE_ATTR, m -> fw.contains(m.group(1)) ? m.group()
          : "<attr name=\"android_" + m.group(1) + "\" format=\"float\"/>", aar, name);
      s = replace(s, STYLE_ITEM, m -> fw.contains(m.group(1)) ? m.group() : "", aar, name);
    } else {
      s = replace(s, XML_ATTR, m -> fw.contains(m.group(1)) ? m.group() : "", aar, name);
    }
    // When nothing changed, the original bytes are returned, so files are never re-encoded
    // needlessly.
    return s.equals(o) ? bytes : s.getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Every replacement that differs from its match is logged. quoteReplacement keeps '$' and '\' in
   * r literal.
   */
  static String replace(String s, Pattern p, java.util.function.Function<Matcher, String> f, String aar, String name) {
    Matcher m = p.matcher(s);
    StringBuilder sb = new StringBuilder();
    while (m.find()) {
      String r = f.apply(m);
      if (!r.equals(m.group())) System.out.println("[android-build] " + aar + " " + name + ": '" + m.group().trim() + "' -> '" + r.trim() + "'");
      m.appendReplacement(sb, Matcher.quoteReplacement(r));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  /**
   * All output is read before waiting, then printed. A nonzero exit code throws with the full
   * command line.
   */
  static void run(List<String> cmd) throws Exception {
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = p.waitFor();
    if (!out.isBlank()) System.out.print(out);
    if (rc != 0) throw new IllegalStateException("aapt failed (" + rc + "): " + String.join(" ", cmd));
  }

  /**
   * Only R.txt lines of the form "int type name value" enter the table, keyed like "id/toolbar".
   * Array lines start with "int[]" and are skipped.
   */
  static void verify(Path handR, Path rTxt, String mode) throws IOException {
    Map<String, String> table = new HashMap<>();
    for (String line : Files.readAllLines(rTxt)) {
      String[] f = line.split(" ", 4);
      if (f.length == 4 && f[0].equals("int")) table.put(f[1] + "/" + f[2], f[3].trim().toLowerCase());
    }
    List<String> bad = new ArrayList<>();
    // Tracks the nested class being read. The outer R and any fields before the first nested class
    // are ignored.
    String type = null;
    int n = 0;
    Pattern cls = Pattern.compile("class\\s+(\\w+)\\s*\\{");
    // Only hex int fields are checked. int[] arrays and decimal styleable indices never match.
    Pattern fld = Pattern.compile("int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+)");
    for (String line : Files.readAllLines(handR)) {
      Matcher c = cls.matcher(line);
      if (c.find() && !c.group(1).equals("R")) type = c.group(1);
      Matcher m = fld.matcher(line);
      if (m.find() && type != null) {
        n++;
        String want = m.group(2).toLowerCase();
        String got = table.get(type + "/" + m.group(1));
        // aapt v1 always gives attr the type 0x01 (it stops with "First type is not attr!" otherwise), so
        // an id of another type written with type 0x01 (R.anim here, under aapt2) cannot be matched.
        if (!want.equals(got) && got != null && !type.equals("attr") && want.startsWith("0x7f01")) {
          // Such an id is printed but not added to bad, so it never fails the build.
          System.out.println("[android-build] " + type + "." + m.group(1) + ": R.java=" + want + " aapt=" + got + " (type 0x01 is attr under aapt v1)");
          continue;
        }
        // An id that aapt never assigned is also reported, as "missing".
        if (!want.equals(got)) bad.add(type + "." + m.group(1) + " R.java=" + want + " aapt=" + (got == null ? "missing" : got));
      }
    }
    if (bad.isEmpty()) {
      System.out.println("[android-build] hand-written R.java: all " + n + " ids match the compiled resource table");
      return;
    }
    String msg = "[android-build] " + bad.size() + " of " + n + " ids in " + handR + " differ from aapt (add them to res/values/public.xml):\n  "
        + String.join("\n  ", bad.subList(0, Math.min(50, bad.size())));
    if (mode.equals("fail")) throw new IllegalStateException(msg);
    System.out.println(msg);
  }

  /**
   * Reverse path order visits a/b/c before a/b and a, so each directory is empty when it is
   * deleted. IOException is wrapped because forEach cannot throw checked exceptions.
   */
  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      s.sorted(Comparator.reverseOrder()).forEach(x -> {
        try {
          Files.delete(x);
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      });
    }
  }
}
