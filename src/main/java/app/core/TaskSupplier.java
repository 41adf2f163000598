/*
 * Runs one of three deferred tasks chosen by kind, with first, second and third holding that
 * task's inputs. Kind 0 checks a GainSettings and either returns a FileEntry for a file or throws
 * StreamException with a resource string as its message. Kind 1 swaps a download's encrypted
 * writer for a fresh import session and returns that writer's output stream. Any other kind starts
 * the pro activity, or shows a single-choice folder dialog in settings when access is granted.
 */
package app.core;

import app.base.UnitValue;
import app.collections.CollectionUtils;
import app.collections.CollectionUtils3;
import kotlin.collections.CollectionsKt;
import androidx.appcompat.app.AlertDialog;
import app.refs.NullChecks;
import app.tasks.KeyRequest;
import app.vault.GainSettings;

import com.quameren.android.DownloadService;
import com.quameren.android.SettingsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

public final class TaskSupplier implements Function0 {

    public final Object first;
    public final Object second;
    public final Object third;
    /**
     * Selects the branch in invoke; 0 and 1 are named cases, and every other value runs the folder
     * dialog branch.
     */
    public final int kind;

    public TaskSupplier(Object arg1, Object arg2, Object arg3, int i) {
        this.kind = i;
        this.first = arg1;
        this.second = arg2;
        this.third = arg3;
    }

    @Override
    public final Object invoke() {
        try {
            int k = kind;
            Object obj1 = first;
            Object obj2 = second;
            Object obj3 = third;
            switch (k) {
                case 0:
                    GainSettings streamconfig = (GainSettings) obj1;
                    if (!streamconfig.available) {
                        String s = ((DownloadService) obj2).getString(2131886206);
                        NullChecks.checkExpressionValue("getString(...)", s);
                        throw new StreamException(s);
                    } else {
                        GainBufferCallback gainbuffercallback = new GainBufferCallback(streamconfig);
                        File file = (File) obj3;
                        return new FileEntry(file, gainbuffercallback);
                    }
                case 1:
                    Ref.ObjectRef idvalidator = (Ref.ObjectRef) obj1;
                    KeyRequest keyrequest = (KeyRequest) obj2;
                    DownloadTask downloadtask = (DownloadTask) obj3;
                    EncryptedFileWriter encryptedfilewriter = (EncryptedFileWriter) idvalidator.element;
                    // The old writer held in the shared ObjectRef is discarded before the new
                    // session opens, and the new writer goes back into the same ref so other
                    // holders of it see the replacement.
                    encryptedfilewriter.discard();
                    EncryptedFileWriter fileWriter = VaultManager.openImportSession(keyrequest);
                    idvalidator.element = fileWriter;
                    downloadtask.vaultWriter = fileWriter;
                    // Zeroing the byte and done counts restarts progress for the new session.
                    downloadtask.bytesDone = 0L;
                    downloadtask.downloadedBytes = 0L;
                    // Returns the stream of the writer just stored, so writes continue into the
                    // new session.
                    return ((EncryptedFileWriter) idvalidator.element).cipherOut;
                default:
                    LicenseManager licensemanager = LicenseManager.INSTANCE;
                    SettingsActivity settingsactivity = (SettingsActivity) obj1;
                    if (!licensemanager.hasAccess(settingsactivity)) {
                        LicenseManager.startProActivity(settingsactivity, "setting");
                    } else {
                        // Row 0 is a fixed entry and each folder adds one formatted row after it,
                        // so folder n sits at row n + 1.
                        List list = CollectionsKt.listOf(settingsactivity.getString(2131886646));
                        List list1 = (List) obj2;
                        int i1 = CollectionUtils3.collectionSizeOrDefault(list1, 10);
                        ArrayList arraylist = new ArrayList(i1);
                        Iterator iterator = list1.iterator();
                        while (iterator.hasNext()) {
                            String folder = (String) iterator.next();
                            arraylist.add(settingsactivity.getString(2131886645, folder));
                        }
                        ArrayList arraylist1 = CollectionUtils.plus(list, arraylist);
                        String s1 = (String) obj3;
                        int j1;
                        // A null current folder selects row 0; otherwise the folder's index plus
                        // one is used, and a folder not in the list gives -1 + 1 = 0 as well. For
                        // folders [A, B] with current B, row 2 is checked.
                        if (s1 == null) {
                            j1 = 0;
                        } else {
                            j1 = list1.indexOf(s1) + 1;
                        }
                        AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(settingsactivity);
                        dialogbuilder.setTitle(2131886597);
                        // String[] is assignable to CharSequence[] because Java arrays are
                        // covariant.
                        CharSequence[] charsequenceArray = (CharSequence[]) arraylist1.toArray(new String[0]);
                        // The listener is built in mode 4 and receives the folder list, whose
                        // entries match rows 1 onward.
                        ActionClickListener actionclicklistener = new ActionClickListener(settingsactivity, 4, list1);
                        dialogbuilder.setSingleChoiceItems(charsequenceArray, j1, actionclicklistener);
                        dialogbuilder.show();
                    }
                    return UnitValue.INSTANCE;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions through a method that cannot declare them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
