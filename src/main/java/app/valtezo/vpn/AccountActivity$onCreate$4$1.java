package app.valtezo.vpn;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

/**
 * Function reference bound to the given activity; the name and signature strings must match
 * navigate(AppSection).
 */
final /* synthetic */ class AccountActivity$onCreate$4$1 extends FunctionReferenceImpl implements Function1 {
    AccountActivity$onCreate$4$1(Object target) {
        super(1, target, AccountActivity.class, "navigate", "navigate(Lapp/valtezo/vpn/AppSection;)V", 0);
    }

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object section) {
        invoke((AppSection) section);
        return Unit.INSTANCE;
    }

    public final void invoke(AppSection p0) {
        // A null section throws here before navigate runs.
        Intrinsics.checkNotNullParameter(p0, "p0");
        ((AccountActivity) this.receiver).navigate(p0);
    }
}
