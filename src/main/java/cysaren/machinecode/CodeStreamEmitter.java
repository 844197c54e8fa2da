package cysaren.machinecode;

import cysaren.compiler.CodeGenerationException;

/**
 * An emitter that writes machine code into a CodeStream.
 */
public interface CodeStreamEmitter
{
    /**
     * Finish the code (trailing code and the constant table), closing the stream.
     */
    void finalizeCS() throws CodeGenerationException;

    CodeStream getCodeStream();
}
