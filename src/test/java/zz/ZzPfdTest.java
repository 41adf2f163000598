package zz;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
@RunWith(RobolectricTestRunner.class)
public class ZzPfdTest {
	@Test public void t() throws Exception {
		stubs.MediaStoreProvider.install();
		android.content.Context c = RuntimeEnvironment.getApplication();
		Uri u = app.vault.VaultUtils.insertDownloadUri(c, "x", "mp4", null);
		try {
		ParcelFileDescriptor pfd = c.getContentResolver().openFileDescriptor(u, "rw");
		System.out.println("size " + pfd.getStatSize());
		FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());
		out.write(1); out.close(); pfd.close();
		} catch (Throwable t) { t.printStackTrace(System.out); }
	}
}
