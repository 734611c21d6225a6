import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// A pak: the resource folder of the same name, e.g. new ResourceLoader("/oe.pak", true).loadImage("/m.png") reads /oe.pak/m.png.
public class ResourceLoader {
    String pak;

    /**
     * Every caller passes true for flag; no reading depends on it.
     */
    public ResourceLoader(String pak, boolean flag) {
        this.pak = pak.startsWith("/") ? pak : "/" + pak;
    }

    String path(String name) {
        return name.startsWith("/") ? this.pak + name : this.pak + "/" + name;
    }

    /**
     * Negative when the pak has no entry of that name.
     */
    public int indexOf(String name) {
        InputStream in = this.getClass().getResourceAsStream(this.path(name));
        if (in == null) {
            return -1;
        }
        try {
            in.close();
        } catch (IOException e) {
        }
        return 0;
    }

    /**
     * Null when the entry is missing or cannot be read.
     */
    public byte[] loadBytes(String name) {
        InputStream in = this.getClass().getResourceAsStream(this.path(name));
        if (in == null) {
            System.out.println("missing " + this.path(name));
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    public byte[] loadData(String name) {
        return this.loadBytes(name);
    }

    public Image loadImage(String name) {
        byte[] bytes = this.loadBytes(name);
        return bytes == null ? null : Image.createImage(bytes, 0, bytes.length);
    }

    /**
     * The entry as UTF-8 text; "" when it is missing.
     */
    public String loadText(String name) {
        byte[] bytes = this.loadBytes(name);
        if (bytes == null) {
            return "";
        }
        try {
            return new String(bytes, 0, bytes.length, "UTF-8");
        } catch (IOException e) {
            return new String(bytes, 0, bytes.length);
        }
    }

    /**
     * A script: its text with each line feed turned into the '\r' that loadScript splits on.
     */
    public String readText(String name) {
        return this.loadText(name).replace('\n', '\r');
    }
}
