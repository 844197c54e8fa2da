package cysaren.metajava;

/**
 * The opcodes a classic VM writes over resolved instructions (203 to 229), as the JDK world may
 * show them.
 */
public interface QuickOpcode {
    int opc_ldc_quick = 203;
    int opc_ldc_w_quick = 204;
    int opc_ldc2_w_quick = 205;
    int opc_getfield_quick = 206;
    int opc_putfield_quick = 207;
    int opc_getfield2_quick = 208;
    int opc_putfield2_quick = 209;
    int opc_getstatic_quick = 210;
    int opc_putstatic_quick = 211;
    int opc_getstatic2_quick = 212;
    int opc_putstatic2_quick = 213;
    int opc_invokevirtual_quick = 214;
    int opc_invokenonvirtual_quick = 215;
    int opc_invokesuper_quick = 216;
    int opc_invokestatic_quick = 217;
    int opc_invokeinterface_quick = 218;
    int opc_invokevirtualobject_quick = 219;
    int opc_invokeignored_quick = 220;
    int opc_new_quick = 221;
    int opc_anewarray_quick = 222;
    int opc_multianewarray_quick = 223;
    int opc_checkcast_quick = 224;
    int opc_instanceof_quick = 225;
    int opc_invokevirtual_quick_w = 226;
    int opc_getfield_quick_w = 227;
    int opc_putfield_quick_w = 228;
    int opc_nonnull_quick = 229;
}
