// Stand-in for Flutter's engine (no registry serves it): a method call on a channel, its name and
// its arguments as they were given (no codec).
package io.flutter.plugin.common;

/**
 * Unlike Flutter's MethodCall, this stub lacks argument(key) and hasArgument(key).
 */
public class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T arguments() {
        return (T) arguments;
    }
}
