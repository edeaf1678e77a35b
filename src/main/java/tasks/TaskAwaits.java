package tasks;

import B3.h_2;

import R3.l_2;
import R3.m_2;

import U1.e_2;
import U1.j_2;

import java.util.concurrent.CancellationException;

import v3.n_2;

import z3.d_2;

public abstract class TaskAwaits {

    /**
     * Awaits for completion of the task without blocking a thread.
     * <p>
     * If the task completes exceptionally, then it throws the corresponding exception.
     * If the task is cancelled, then it throws a {@link CancellationException}.
     * <p>
     * The completion listener runs on the same thread that sets the task result.
     */
    public static final Object await(j_2 receiver, d_2 continuation) {
        return awaitResult(receiver, null, continuation);
    }

    private static final Object awaitResult(final j_2 receiver, final U1.a_2 onCancelled, final d_2 continuation) {
        try {
            if (receiver.m()) {
                // quick-path optimization without allocations -- Task is already complete
                final Exception ex = receiver.j();
                // The exception is checked before the cancelled flag and the value, so a failed
                // task rethrows its own exception.
                if (ex != null) throw ex;
                if (receiver.l()) throw new CancellationException("Task " + receiver + " was cancelled normally.");
                return receiver.k();
            } else {
                final m_2 cont = new m_2(A3.b_2.b(continuation), 1);
                cont.B();
                // With DIRECT, the listener runs inline on whichever thread invokes it, with no
                // extra thread hop.
                receiver.c(DirectExecutor.DIRECT, new e_2() {
                    @Override
                    public final void a(j_2 it) {
                        final Exception exception = it.j();
                        // Same order as the fast path: the cancelled flag is consulted only when
                        // there is no exception.
                        if (exception == null) {
                            if (it.l()) {
                                l_2.a_2.a(cont, (Throwable)null, 1, (Object)null);
                            } else {
                                final d_2 resumed = cont;
                                v3.m_2.a_2 companion = v3.m_2.n;
                                final Object value = it.k();
                                resumed.i(v3.m_2.a(value));
                            }
                        } else {
                            final d_2 failed = cont;
                            final v3.m_2.a_2 companion = v3.m_2.n;
                            failed.i(v3.m_2.a(n_2.a(exception)));
                        }
                    }
                });
                final Object result = cont.y();
                if (result == A3.b_2.c()) {
                    h_2.c(continuation);
                }

                return result;
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unwrapped, including the checked Exception thrown on
            // the fast path.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so any throwable propagates as is without being declared.
        throw (T) thrown;
    }

}
