/*
 * Builds an encrypted vault file by hand, then checks that it reads back, can be rekeyed, and
 * refuses wrong keys. writeFile writes the header bytes, a two-byte length, and the file key
 * sealed to the vault's EC public key. It then streams 3000 random bytes through
 * EncryptingOutputStream in two writes. Each test opens the result either with VaultFileReader,
 * given the raw file key, or through VaultFileSystem.rekey, given the vault private key. The key
 * pair, file key and plaintext are new for each test, because JUnit builds a new instance per test
 * method.
 */
package app.vault;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.KeyPair;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VaultFileFormatTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final KeyPair vaultPair;
    /**
     * The same 32 bytes are sealed into the header and used to encrypt, so a reader given them
     * must recover plain.
     */
    private final byte[] fileKey = CryptoUtils.randomBytes(32);
    private final byte[] plain = CryptoUtils.randomBytes(3000);

    public VaultFileFormatTest() throws Exception {
        vaultPair = CryptoUtils.generateEcKeyPair();
    }

    /** Writes a VHF1 file the way VaultManager.openImportSession and EncryptedFileWriter.finish do. */
    private VaultHeader writeFile(File file) throws Exception {
        byte[] wrapped = CryptoUtils.sealToPublicKey(vaultPair.getPublic(), fileKey);
        // With 1024 here, 3000 plain bytes split into 0..1023, 1024..2047 and 2048..2999, which
        // gives the chunkCount of 3 the first test asserts.
        VaultHeader header = new VaultHeader(1024, CryptoUtils.randomBytes(7), wrapped);
        FileOutputStream fileOut = new FileOutputStream(file);
        DataOutputStream headerOut = new DataOutputStream(fileOut);
        headerOut.write(header.header);
        // The wrapped-key length goes in two bytes ahead of the key so a reader knows how many
        // bytes to take.
        headerOut.writeShort(wrapped.length);
        headerOut.write(wrapped);
        // Pushes the header into fileOut before the cipher stream writes to the same stream,
        // keeping header before ciphertext.
        headerOut.flush();
        EncryptingOutputStream cipherOut = new EncryptingOutputStream(fileOut, fileKey, header, 0L);
        // Each 1500-byte write crosses a 1024 boundary, so the stream must carry partly filled
        // chunks across calls.
        cipherOut.write(plain, 0, 1500);
        cipherOut.write(plain, 1500, 1500);
        // Called before close so the trailing short chunk of 3000 - 2048 = 952 bytes is written
        // out.
        cipherOut.flushBlock(true);
        cipherOut.close();
        return header;
    }

    @Test
    public void writtenFileReadsBackAtAnyOffset() throws Exception {
        File file = tmp.newFile();
        VaultHeader header = writeFile(file);
        // Opening the wrapped key with the vault private key yields the file key the reader needs.
        byte[] key = CryptoUtils.openEcBox(vaultPair.getPrivate(), header.wrappedKey);
        VaultFileReader reader = new VaultFileReader(new RandomAccessFile(file, "r"), key, header);
        assertEquals(3000L, reader.plainLength);
        assertEquals(3L, reader.chunkCount);

        byte[] all = new byte[3000];
        assertEquals(3000, reader.read(0L, all, 0, 3000));
        assertArrayEquals(plain, all);
        // Offset 2100 lies inside the third chunk (2048..2999).
        byte[] part = new byte[500];
        // Bytes 2100..2599 all fall in the third chunk, starting 52 bytes into it.
        assertEquals(500, reader.read(2100L, part, 0, 500));
        assertArrayEquals(Arrays.copyOfRange(plain, 2100, 2600), part);
        // Past the end reads -1.
        assertEquals(-1, reader.read(3000L, part, 0, 1));
        reader.close();
    }

    @Test
    public void rekeyedHeaderOpensOnlyWithTheNewKey() throws Exception {
        VaultHeader header = writeFile(tmp.newFile());
        KeyPair other = CryptoUtils.generateEcKeyPair();
        // rekey opens the wrapped key with the old private key and seals it to the new public key.
        // The header bytes stay the same, as the last assertion checks.
        VaultHeader rekeyed = VaultFileSystem.rekey(header, vaultPair.getPrivate(), other.getPublic());
        assertArrayEquals(fileKey, CryptoUtils.openEcBox(other.getPrivate(), rekeyed.wrappedKey));
        // openEcBox answers null, rather than throwing, for a key that does not open the box.
        assertNull(CryptoUtils.openEcBox(vaultPair.getPrivate(), rekeyed.wrappedKey));
        assertArrayEquals(header.header, rekeyed.header);
    }

    @Test
    public void wrongKeyIsRefused() throws Exception {
        File file = tmp.newFile();
        VaultHeader header = writeFile(file);
        KeyPair stranger = CryptoUtils.generateEcKeyPair();
        try {
            // Both halves of the pair are the stranger's, so opening the existing wrapped key
            // fails before anything is sealed.
            VaultFileSystem.rekey(header, stranger.getPrivate(), stranger.getPublic());
            fail("rekey opened the file key with a wrong private key");
        } catch (IOException expected) {
            assertEquals("vault file does not open with this key", expected.getMessage());
        }
        // A random 32-byte key is accepted at construction; the failure only shows on the first
        // chunk read.
        VaultFileReader reader = new VaultFileReader(new RandomAccessFile(file, "r"), CryptoUtils.randomBytes(32), header);
        try {
            reader.read(0L, new byte[10], 0, 10);
            fail("a chunk decrypted under a wrong file key");
        } catch (Exception expected) {
            // readChunk rethrows its IOException unchecked.
            assertEquals(IOException.class, expected.getClass());
            assertEquals("vault file is damaged", expected.getMessage());
        }
        reader.close();
    }
}
