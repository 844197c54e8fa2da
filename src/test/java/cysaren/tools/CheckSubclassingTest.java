/*
 * Runs CheckSubclassing on four classes and expects one line only: Square, as a subclass of the
 * non-abstract Rectangle. The java.lang class adds no line.
 */
package cysaren.tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import cysaren.metajava.MetajavaInputs;

public class CheckSubclassingTest {

    @Test
    public void namesOnlyTheSubclassOfAConcreteNonJavaClass() throws Exception {
        String out = MetajavaInputs.run(CheckSubclassing::main,
            "inputs.meta.Shape", "inputs.meta.Rectangle", "inputs.meta.Square", "java.lang.Error");
        assertEquals("inputs.meta.Square subclasses non-abstract class inputs.meta.Rectangle\n", out);
    }
}
