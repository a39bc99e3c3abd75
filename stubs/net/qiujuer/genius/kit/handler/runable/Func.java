// Stands in for genius-kit's Func (no registry serves it): working replacement, a call that returns a value.
package net.qiujuer.genius.kit.handler.runable;

public interface Func<T> {
    T call();
}
