package man.appworld;

import org.mozilla.javascript.Context;

/** Evaluates a JavaScript expression, such as a packed script's unpacker, and returns its value as text. */
public class EvaluateEngine {

    public static String evaluate(String script) {
        Context context = Context.enter();
        try {
            context.setOptimizationLevel(-1);
            return Context.toString(context.evaluateString(context.initStandardObjects(), script, "script", 1, null));
        } finally {
            Context.exit();
        }
    }
}
