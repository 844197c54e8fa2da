package cysaren.javaops;

import java.util.Enumeration;

import cysaren.compiler.InternalCompilerError;
import cysaren.metajava.Code;
import cysaren.metajava.ExceptionHandler;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.ssakit.Node;
import cysaren.util.EmptyEnumeration;
import cysaren.util.Vector;

import sun.misc.Compare;
import sun.misc.Sort;

abstract class HandlerTable {
    /**
     * Builds a HandlerTable mapping "pc" locations to the set of
     * handlers in scope at those locations.
     */
    public HandlerTable(BytecodeConverter converter, Code code)
        throws MetaclassLoaderException
    {
        // Conversion needs a method body, so a missing Code attribute is an internal error.
        if (code == null) {
            throw new InternalCompilerError("missing Code attribute"
                                            + " during conversion");
        }
        buildHandlerTable(converter, code);
    }

    private Handler[] handlerByPC = null;

    public Handler getHandler(int pc) {
        Handler handler = getCatchingHandler(pc);
        // Where no catching handler applies, the outer handler is used instead.
        return handler == null ? getOuterHandler() : handler;
    }

    /** Return a Node to handle exceptions thrown from a Block at the
        given 'pc'. */
    Node getPendingExceptionNode(int pc) {
        return getHandler(pc).getPendingExceptionNode();
    }


    /**
     * Returns the innermost handler at location 'pc', or the outer
     * catching handler if none is in scope there.
     */
    public Handler getCatchingHandler(int pc) {
        // A null table means the method has no handlers, and every pc maps to the outer catching
        // handler.
        if (handlerByPC == null) {
            return getOuterCatchingHandler();
        } else {
            Handler handler = handlerByPC[pc];
            return handler == null ? getOuterCatchingHandler() : handler;
        }
    }

    abstract Handler getOuterHandler();

    abstract Handler getOuterCatchingHandler();

    private void buildHandlerTable(BytecodeConverter converter, Code code)
        throws MetaclassLoaderException
    {
        ExceptionHandler[] handlers = code.getExceptionHandlers();
        // With no handlers, the table and handler list stay null. Lookups then use the outer
        // handlers, and enumerateHandlers returns an empty enumeration.
        if (handlers.length == 0)
            return;

        // Indexed by pc. Entries left null fall back to the outer catching handler.
        handlerByPC = new Handler[code.getCodeLength()];
        allHandlers = new Vector();

        // A single handler needs no sorting. Its range is start inclusive to end exclusive.
        if (handlers.length == 1) {
            ExceptionHandler eh = handlers[0];
            Handler handler = new CatchingHandler(converter, eh, null);
            for (int pc = eh.getStartPC(), n = eh.getEndPC(); pc < n; pc++)
                handlerByPC[pc] = handler;
            allHandlers.add(handler);
            return;
        }

        // Each handler gives a start and an end marker, so n handlers produce 2n markers.
        Marker[] markers = new Marker[handlers.length * 2];
        for (int i = 0, j = 0; i < handlers.length; i++, j += 2) {
            markers[j] = new StartMarker(handlers[i], i);
            markers[j + 1] = new EndMarker(handlers[i], i);
        }

        // Sort the markers, so that they're in nesting order.
        Sort.quicksort(markers, compareMarkers);

        // Walk the sorted markers, keeping a stack of the handlers in
        // scope, and record the innermost one for each 'pc'.
        Handler top = null;

        for (int i = 0, pc = 0; i < markers.length; i++) {
            Marker m = markers[i];
            // Every pc before this marker belongs to the chain in force so far. Any pc after the
            // last marker stays null.
            while (pc < m.getPC())
                handlerByPC[pc++] = top;
            if (m instanceof StartMarker) {
                // The new handler nests inside the current one, which becomes its 'next'.
                top = new CatchingHandler(converter, m.handler, top);
                allHandlers.add(top);
            } else {
                top = removeHandler(m.handler, top);
            }
        }

        // Every start must be matched by an end, leaving the chain empty.
        if (top != null)
            throw new Error("unmatched markers");
    }

    /**
     * Removes 'handler' from the chain. If it is not the innermost, the handlers above it are
     * rebuilt through clone(next), and each copy is recorded in 'allHandlers'. A handler missing
     * from the chain is an error.
     */
    private Handler removeHandler(ExceptionHandler handler, Handler top) {
        if (top == null)
            throw new Error("unmatched markers");
        if (top.getExceptionHandler() == handler)
            return top.getNext();
        else {
            Handler newtop =
                top.clone(removeHandler(handler, top.getNext()));
            allHandlers.add(newtop);
            return newtop;
        }
    }

    private Vector allHandlers = null;

    public Enumeration enumerateHandlers() {
        return allHandlers == null
            ? (Enumeration)EmptyEnumeration.ENUMERATION
            : allHandlers.elements();
    }

    private abstract class Marker {
        ExceptionHandler handler;
        int index;

        Marker(ExceptionHandler handler, int index) {
            this.handler = handler;
            this.index = index;
        }

        abstract int getPC();
    }

    private final class StartMarker extends Marker {
        StartMarker(ExceptionHandler handler, int index) {
            super(handler, index);
        }

        int getPC() {
            return handler.getStartPC();
        }
    }

    private final class EndMarker extends Marker {
        EndMarker(ExceptionHandler handler, int index) {
            super(handler, index);
        }

        int getPC() {
            return handler.getEndPC();
        }
    }

    /**
     * Sorts by pc. At equal pc, ends come before starts, so a range ending there closes before
     * another opens. Starts come in descending index order, so the lowest index is pushed last and
     * is innermost. Ends come in ascending index order, so the innermost is popped first. For
     * handlers 0 and 1 that both start at 4, handler 0 ends up on top.
     */
    private static final Compare compareMarkers = new Compare() {
        public int doCompare(Object object1, Object object2) {
            Marker m1 = (Marker)object1;
            Marker m2 = (Marker)object2;

            int pc1 = m1.getPC();
            int pc2 = m2.getPC();
            if (pc1 < pc2)
                return -1;
            else if (pc1 > pc2)
                return 1;

            // Ordering two markers with the same 'pc' value:
            // whichever marker appears earlier in the handler table is
            // treated as the inner one.

            if (m1 instanceof StartMarker) {
                if (m2 instanceof StartMarker)
                    return m1.index < m2.index ? 1 : -1;
                else
                    // End markers go before start markers
                    return 1;
            } else {
                if (m2 instanceof StartMarker)
                    // End markers go before start markers
                    return -1;
                else
                    return m1.index < m2.index ? -1 : 1;
            }
        }
    };
}
