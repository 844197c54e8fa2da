/*
 * Runs PrintMethodTable on Square. The constructor gets no table index, and name, an override,
 * keeps the index 5 from the superclass table.
 */
package cysaren.tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import cysaren.metajava.MetajavaInputs;

public class PrintMethodTableTest {

    @Test
    public void overridesKeepTheSuperclassIndex() throws Exception {
        String out = MetajavaInputs.run(PrintMethodTable::main, "inputs.meta.Square");
        assertEquals("inputs.meta.Square.method <init> <unassigned>\n"
            + "inputs.meta.Square.method name 5\n"
            + "inputs.meta.Square.method side 7\n", out);
    }
}
