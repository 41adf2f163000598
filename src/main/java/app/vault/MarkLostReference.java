/*
 * A Kotlin function-reference object with no arguments: invoke casts the bound receiver to
 * HlsDownloader, calls its lost method and returns Unit, whatever value kind holds.
 */
package app.vault;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * kind selects the call. Every kind calls markLost on an HlsDownloader. A receiver of another type
 * fails the cast.
 */
public final class MarkLostReference extends kotlin.jvm.internal.FunctionReferenceImpl implements Function0 {
    public final int kind;

    public MarkLostReference(int arity, Object receiver, Class owner, String name, String signature, int kind) {
        // arity, receiver, owner, name and signature go unchanged to FunctionReferenceImpl, and
        // the final 0 is its flags value.
        super(arity, receiver, owner, name, signature, 0);
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        // Every branch returns Unit.INSTANCE because Function0 must return a value.
        switch (this.kind) {
            // All four branches make the same call, so any kind value behaves alike.
            case 0:
                ((HlsDownloader) this.receiver).lost();
                return Unit.INSTANCE;
            case 1:
                ((HlsDownloader) this.receiver).lost();
                return Unit.INSTANCE;
            case 2:
                ((HlsDownloader) this.receiver).lost();
                return Unit.INSTANCE;
            default:
                ((HlsDownloader) this.receiver).lost();
                return Unit.INSTANCE;
        }
    }
}
