/*
 * Writes a two-channel file into a folder that does not exist yet, so the test passes only if
 * openWav creates the folder. It then checks the 44-byte RIFF header field by field. Because
 * writeHeader is called once before the data and once after, the second call must record the 12
 * bytes from the two writeData calls. It finally reopens the same file with the same writer to
 * check that the counts start over.
 */
package com.midevik.voxfx.tool;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class WavWriterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reads the four ASCII bytes of a chunk tag at the given offset.
     */
    private static String text(ByteBuffer header, int offset) {
        return new String(header.array(), offset, 4, StandardCharsets.US_ASCII);
    }

    @Test
    public void headerWrittenAgainMatchesTheDataInANewFolder() throws Exception {
        String dir = folder.getRoot() + "/sounds/";
        WavWriter writer = new WavWriter(dir);
        writer.openWav("track.wav");
        writer.writeHeader((short) 2, 44100, (short) 16);
        writer.writeData(new byte[] {1, 2, 3, 4});
        writer.writeData(new byte[8]);
        writer.writeHeader((short) 2, 44100, (short) 16);
        writer.closeWav();

        File file = new File(dir + "track.wav");
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // 44 header bytes plus 4 + 8 data bytes.
        assertEquals(44 + 12, file.length());
        assertEquals("RIFF", text(header, 0));
        // RIFF size is the file length minus the 8 bytes of the tag and the size field itself: 56
        // - 8 = 48.
        assertEquals(36 + 12, header.getInt(4));
        assertEquals("WAVE", text(header, 8));
        assertEquals("fmt ", text(header, 12));
        assertEquals(16, header.getInt(16));
        // Format 1 is PCM; the fmt chunk before it is 16 bytes long.
        assertEquals(1, header.getShort(20));
        assertEquals(2, header.getShort(22));
        assertEquals(44100, header.getInt(24));
        // Byte rate = 44100 × 2 channels × 2 bytes = 176400; block align = 2 channels × 2 bytes =
        // 4.
        assertEquals(176400, header.getInt(28));
        assertEquals(4, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals("data", text(header, 36));
        assertEquals(12, header.getInt(40));
        // The first data bytes 1, 2, 3, 4, read little-endian, give 0x04030201.
        assertEquals(0x04030201, header.getInt(44));

        // Opening it again, with the same writer, truncates the old bytes and counts none of them.
        writer.openWav("track.wav");
        writer.writeHeader((short) 1, 8000, (short) 16);
        writer.closeWav();
        assertEquals(44, file.length());
        header = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // With an empty data chunk the RIFF size is 36, the header minus its first 8 bytes.
        assertEquals(36, header.getInt(4));
        assertEquals(0, header.getInt(40));
    }
}
