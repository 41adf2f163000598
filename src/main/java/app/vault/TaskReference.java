package app.vault;

import app.refs.MethodRef;
import app.unit.UnitValue;
import kotlin.jvm.functions.Function0;

/**
 * kind selects the call. Kinds 0, 1 and 2 call markLost on an HlsDownloader. Any other kind calls
 * e() on the receiver. A receiver of another type fails the cast.
 */
public final class TaskReference extends MethodRef implements Function0 {
    public final int kind;

    public TaskReference(int arity, Object receiver, Class owner, String name, String signature, int kind) {
        super(arity, receiver, owner, name, signature);
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        // Every branch returns UnitValue.INSTANCE because Function0 must return a value.
        switch (this.kind) {
            case 0:
                ((HlsDownloader) this.receiver).markLost();
                return UnitValue.INSTANCE;
            case 1:
                ((HlsDownloader) this.receiver).markLost();
                return UnitValue.INSTANCE;
            case 2:
                ((HlsDownloader) this.receiver).markLost();
                return UnitValue.INSTANCE;
            case 3:
                ((androidx.activity.E_2) this.receiver).e();
                return UnitValue.INSTANCE;
            default:
                ((androidx.activity.E_2) this.receiver).e();
                return UnitValue.INSTANCE;
        }
    }
}
