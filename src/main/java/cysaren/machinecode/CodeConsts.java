package cysaren.machinecode;

/**
 * These are constants shared between the compiler and the run-time
 * so proper xrefs can be made between generated code and a run-time
 * service call.
 */
public
interface CodeConsts {
    /*'C'lass objects*/
    int DATAREF         = 0;
    /*Runtime method idrefs*/
    int METHODIDREF     = 2;
    /*Object methods*/
    int OBJECTMETHODS   = 3;
    /*CLASSOBJECT*/
    int CLASSOBJECT     = 4;
    /*Field offset references - never executed reloc mapped to cpool mapped. */
    int FIELDREF        = 0x80000000;
    /*GETCLASS*/
    int FINDCLASS       = (5<<5) + 8; 
    /*JavaMethodid*/
    int INVOKEJAVAMETHOD =  (5<<5) + 25;
    /**
     * Service codes keep a group number above the low five bits and an index below 32 within them,
     * e.g. (5<<5)+26 = 186.
     */
    int INVOKEJAVAMETHODSYNC =  (5<<5) + 26;
    int MONITORENTER =    (6<<5) + 2;
    int MONITOREXIT =     (6<<5) + 3;
    /*'NEWOBJECT'*/
    int NEWOBJECT        = (5<<5) + 18;
    /*'Instance'*/
    int INSTANCE         = (5<<5) + 16;

    /**
     * Group 16 starts at 512 and group 24 at 768; each group holds at most 32 indexes before it
     * runs into the next.
     */
    int BZERO          =  (16<<5) + 0;
    int PRINTF         =  (16<<5) + 1;
    int LONGMUL        =  (24<<5) + 0;
    int LSHIFTLONG     =  (24<<5) + 1;
    int RSHIFTLONG     =  (24<<5) + 2;
    int RSHIFTULONG    =  (24<<5) + 3;
    int RESOLVEFIELD   =  (24<<5) + 4;
    int REMDOUBLE      =  (24<<5) + 5;
    int REMFLOAT       =  (24<<5) + 6;
    int REMINT         =  (24<<5) + 7;
    int INTDIV         =  (24<<5) + 8;
    int LONGDIV        =  (24<<5) + 9;
    int SETTHROWOBJECT =  (24<<5) + 10;
    int GETKNOWNXCEPT  =  (24<<5) + 11;
    int UNUSED         =  (24<<5) + 12;
    int FINDINTERFACE  =  (24<<5) + 13;
    int REMLONG  =  (24<<5) + 14;
    int CONVERTDOUBLETOLONG = (24<<5) + 15;
    int CONVERTFLOATTOINT = (24<<5) + 16;
    int DEBUGPRINTSTACK = (24<<5) + 17;
    int MULTIARRAYALLOC = (24<<5) + 18;
    int CONVERTDOUBLETOINT = (24<<5) + 19;
    int ARRAYALLOC = (24<<5) + 20;
    int CONVERTFLOATTOLONG = (24<<5) + 21;
    int RESOLVEFIELDMAYBE = (24<<5) + 22;
    int REPORTCOUNTER = (25<<5) + 0;
    int NETAPP_PREEMPT_FLAG = (25<<5) + 1;
    int NETAPP_PREEMPT_PROC = (25<<5) + 2;

    
    /**
     * Group 26, index 24 gives 856.
     */
    int THREADSWITCH   =  (26<<5) + 24;
    
    /*exception codes*/
    int ARITHEXC = 0;
    /**
     * Exception codes are a separate numbering, starting at ARITHEXC = 0, and must stay distinct.
     */
    int ARRAYEXC = 1;
    int CLASSCASTEXC = 2;
    int NEGARRAYEXC = 3;
    int NULLPOINTEXC = 4;
    int ARRAYSTOREEXC = 5;

    int METHOD_FLAG_BITS = 5;
    /**
     * (1<<5)-1 = 31, keeping the low five bits.
     */
    int FLAG_MASK = ((1 << METHOD_FLAG_BITS) - 1);
}
