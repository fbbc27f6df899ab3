package com.welnoren.kudesnik.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.apache.commons.compress.utils.IOUtils;

public class JarDecompressionUtil {

    /**
     * Returns true only after every entry is copied; any IOException, including a rejected entry
     * name, ends extraction with false and leaves files already written.
     */
    public static boolean unZippingJar(String path, String output_dir) {
        boolean out = false;
        JarInputStream jis = null;
        FileOutputStream fos = null;
        try  {
            jis = new JarInputStream(new FileInputStream(new File(path)));
            JarEntry je = jis.getNextJarEntry();
            while (je != null) {
                File target = entryFile(output_dir + "/", je.getName());
                // A directory entry only makes its folder; a file entry gets its parent folders first.
                if (je.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    fos = new FileOutputStream(target);
                    // copy until the end of the entry; its size may be unknown and read() may return fewer bytes
                    byte[] buf = new byte[8192];
                    int read;
                    while ((read = jis.read(buf, 0, buf.length)) != -1) {
                        fos.write(buf, 0, read);
                    }
                    fos.close();
                }
                je = jis.getNextJarEntry();
            }
            jis.close();
            out = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the streams left open when extraction fails; on the normal path they are
            // already closed.
            IOUtils.closeQuietly(fos);
            IOUtils.closeQuietly(jis);
        }
        return out;
    }

    private static File entryFile(String baseDir, String name) throws IOException {
        File base = new File(baseDir).getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        // The separator keeps siblings out: base /data/out must not accept /data/outer/a, which
        // plain startsWith("/data/out") would.
        String prefix = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
        // An entry that resolves to the base itself passes.
        if (!target.equals(base) && !target.getPath().startsWith(prefix)) {
            throw new IOException("Entry is outside of the target dir: " + name);
        }
        return target;
    }
}
