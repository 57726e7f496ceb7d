/*
 * Runs DesktopMain with the --render option and checks that the PNG it writes has the requested
 * 640 by 400 size; the other arguments are passed through as they are.
 */
package ua.dravotor.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DesktopMainTest {
    @Test
    void renderWritesThePngOfTheView(@TempDir Path dir) throws Exception {
        File out = dir.resolve("out.png").toFile();
        DesktopMain.main(new String[]{"--render", out.getPath(), "640", "400", "0.6", "1.4", "3", "40", "true"});
        BufferedImage image = ImageIO.read(out);
        assertEquals(640, image.getWidth());
        assertEquals(400, image.getHeight());
    }
}
