/*
 * Rewrites each matching .aar or .jar directly inside the folder given as the first argument. scan
 * returns a bit mask over an archive's entries, and main transforms each archive whose mask is
 * exactly 1 into a sibling file, then moves that file over the original.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/** Jetifier, in place, on each AAR/JAR of a folder that refers to android.support.* and not to androidx.* */
public class Jetify {
    public static void main(String[] args) throws Exception {
        Processor processor = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, true, null);
        // Only top-level files are visited, and requireNonNull throws when the argument is not a
        // readable directory.
        for (File f : Objects.requireNonNull(new File(args[0]).listFiles())) {
            // A mask of 0 (no android.support references) or 3 (both kinds) is skipped.
            if (!(f.getName().endsWith(".aar") || f.getName().endsWith(".jar")) || scan(new FileInputStream(f)) != 1) continue;
            File out = new File(f.getPath() + ".jetified");
            processor.transform2(Set.of(new FileMapping(f, out)), true, false);
            Files.move(out.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("jetified " + f.getName());
        }
    }

    /** 1 = refers to android.support (class refs or resource XML), 2 = refers to androidx classes */
    static int scan(InputStream in) throws IOException {
        int found = 0;
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            String name = e.getName();
            // ISO_8859_1 maps each byte to one char, so ASCII package names can be found inside
            // binary class files.
            byte[] b = zip.readAllBytes();
            String text = new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);
            // Nested jars, such as those inside an AAR, are scanned recursively and their bits are
            // OR'd in.
            if (name.endsWith(".jar")) found |= scan(new ByteArrayInputStream(b));
            if (name.endsWith(".class") && text.contains("android/support/")) found |= 1;
            if (name.endsWith(".class") && text.contains("androidx/")) found |= 2;
            if (name.startsWith("res/") && name.endsWith(".xml") && text.contains("android.support.")) found |= 1;
        }
        return found;
    }
}
