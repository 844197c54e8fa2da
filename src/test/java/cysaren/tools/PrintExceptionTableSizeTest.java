/*
 * Runs PrintExceptionTableSize on Handlers and expects one line for each method with a nonempty
 * exception table, naming the method and its number of entries.
 */
package cysaren.tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import cysaren.metajava.MetajavaInputs;

public class PrintExceptionTableSizeTest {

    @Test
    public void printsMethodsWithHandlers() throws Exception {
        String out = MetajavaInputs.run(PrintExceptionTableSize::main, "inputs.meta.Handlers");
        // cleanup's finally gives two catch-all entries; none() has no handler.
        assertEquals("inputs.meta.Handlers.method one 1\n"
            + "inputs.meta.Handlers.method two 2\n"
            + "inputs.meta.Handlers.method cleanup 2\n", out);
    }
}
