/*
 * A one-argument function object bound to an AccountActivity. It passes each AppSection it
 * receives to that activity's navigate method and returns Unit to Kotlin callers.
 */
package app.valtezo.vpn;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

final class AccountSectionNavigation extends FunctionReferenceImpl implements Function1 {
    AccountSectionNavigation(Object target) {
        super(1, target, AccountActivity.class, "navigate", "navigate(Lapp/valtezo/vpn/AppSection;)V", 0);
    }

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object section) {
        invoke((AppSection) section);
        return Unit.INSTANCE;
    }

    public final void invoke(AppSection section) {
        // A null section throws here, before navigate is reached.
        Intrinsics.checkNotNullParameter(section, "section");
        ((AccountActivity) this.receiver).navigate(section);
    }
}
