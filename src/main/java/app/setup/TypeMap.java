/*
 * Fixed lookup from integer type codes 10 through 110, in steps of ten, to singleton agreement and
 * policy providers; keys are autoboxed Integers, so lookups must pass Integer keys, and insertion
 * order does not matter.
 */
package app.setup;

import java.util.HashMap;

public final class TypeMap extends HashMap {
    public TypeMap() {
        put(10, agreement.EulaProvider.INSTANCE);
        put(40, agreement.DiagProvider.INSTANCE);
        put(30, agreement.AaAgreementProvider.INSTANCE);
        put(20, agreement.PrivacyPolicy.instance);
        put(50, agreement.GdgpPolicy.instance);
        put(60, agreement.UspdPolicy.instance);
        put(70, agreement.CbtAgreementProvider.INSTANCE);
        put(80, agreement.CppAgreementProvider.INSTANCE);
        put(90, agreement.CbtDiagProvider.INSTANCE);
        put(100, agreement.NonSensitiveDiagProvider.INSTANCE);
        put(110, agreement.SensitiveDiagProvider.INSTANCE);
    }
}
