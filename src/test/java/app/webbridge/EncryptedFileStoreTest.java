/*
 * Checks that EncryptedFileStore keeps a download part encrypted on disk, appends to it on resume,
 * and decrypts it from any offset. 1500 seeded bytes go in as 1000 bytes and then 500 appended
 * bytes. They are read back whole, and then the raw tail from byte 777 is decrypted on its own
 * with a cipher created for that position.
 */
package app.webbridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;

import org.junit.Test;

public class EncryptedFileStoreTest {
    @Test
    public void privateDownloadPartIsEncryptedOnDiskAndReadableFromAnyOffset() throws Exception {
        byte[] plain = new byte[1500];
        // A fixed seed of 7 gives the same bytes on every run.
        new Random(7).nextBytes(plain);
        File part = File.createTempFile("job-", ".part");
        EncryptedFileStore store = new EncryptedFileStore(15);
        try (OutputStream out = store.openForWrite(part, false)) {
            out.write(plain, 0, 1000);
        }
        // A resumed download appends where the file ends.
        try (OutputStream out = store.openForWrite(part, true)) {
            out.write(plain, 1000, 500);
        }
        byte[] onDisk = Files.readAllBytes(part.toPath());
        // The bytes on disk differ from the plaintext but match its 1500-byte length, which the
        // tail slice below relies on.
        assertFalse(Arrays.equals(plain, onDisk));

        byte[] back = new byte[1500];
        try (InputStream in = store.openForRead(part)) {
            // read may return fewer bytes than asked for, so the loop advances n until the buffer
            // is full.
            int n = 0;
            while (n < back.length) n += in.read(back, n, back.length - n);
        }
        assertArrayEquals(plain, back);

        byte[] tail = Arrays.copyOfRange(onDisk, 777, 1500);
        // The cipher is created for offset 777 and given only bytes 777..1499, so it must decrypt
        // without the bytes before them.
        byte[] opened = store.createCipher(part, 777, Cipher.DECRYPT_MODE).update(tail);
        assertArrayEquals(Arrays.copyOfRange(plain, 777, 1500), opened);
        part.delete();
    }
}
