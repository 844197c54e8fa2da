/*
 * Builds a method's machine code in a growable little-endian byte buffer. On close() it appends a
 * constant table and turns the recorded fixups and class names into tables, and write() then
 * serializes everything behind a fixed header. Subclasses emit instructions through the append
 * methods and allocate labels and shared constants whose labels are placed later. They record each
 * fixup at the current index before emitting the slot it patches. The stream must be closed
 * exactly once before write(), getBytes() or saveCodeStream(), because close() builds the tables
 * they read and nulls the constant maps, so allocating constants after close fails.
 */
package cysaren.machinecode;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Label;
import cysaren.compiler.java.MethodProperties;
import cysaren.util.Vector;

public abstract class CodeStream implements CodeConsts
{
    public static final int MAGIC_NUMBER = 0xbaddecaf;
    public static final int VERSION = 3;

    /**
     * Backing buffer: bytes from 0 up to index are emitted code, and the rest is spare capacity
     * grown in CODEARRAYINCR steps.
     */
    byte[] codeArray;
    public static final int CODEARRAYSIZE = 512;
    public static final int CODEARRAYINCR  = 128;
    /**
     * Next write position, which is also the current code length; close() rounds it up for
     * alignment.
     */
    protected int index;
    /**
     * Set by close() to the 8-aligned index where the constant table starts, and written into the
     * header.
     */
    protected int constantTableOffset;
    /**
     * Chooses 4-byte (true) or 8-byte (false) address slots in emitAddress.
     */
    private boolean has32bitPointers;
    private boolean open;
    private int bssSize;
    private Vector fixups = new Vector();
    /**
     * Built by close() as alternating fixup type and address ints, so its length is twice the
     * fixup count.
     */
    private int[] fixupTable;
    /**
     * Holds 8-byte values and address-sized table items; close() lays these out first.
     */
    private Hashtable longCodeConstants = new Hashtable();
    /**
     * Holds 4-byte ints and nul-terminated strings; close() lays these out after the long
     * constants.
     */
    private Hashtable shortCodeConstants = new Hashtable();
    /**
     * Labels for zeroed 4-byte slots that close() places after all constants.
     */
    private Vector addrSlots;
    // List of outstanding labels which have not yet had their
    // addrs determined.
    private Vector labelList;
    /**
     * Maps each class name to a dense index, assigned by getStringIndex in first-use order.
     */
    private Hashtable methodNameHash = new Hashtable();
    /**
     * Names stored at those indices, with '.' replaced by '/'.
     */
    private String[] methodNameTable;
    public boolean isSynchronized;
    protected int instrCount;
    private ProcessorInfo target;

    /* patches a forward reference to the given label */
    public abstract int updateForwardRef(CodeLabel label, int refLocation, int labelOffset)
      throws CodeGenerationException;

    public CodeStream(boolean has32bitPtrs, ProcessorInfo target)
      throws CodeGenerationException
    {
        addrSlots = new Vector();
        labelList = new Vector();
        codeArray = new byte[CODEARRAYSIZE];
        index = 0;
        bssSize = 0;
        open = true;
        has32bitPointers = has32bitPtrs;
        this.target = target;
    }
    
    public final ProcessorInfo getProcessorInfo()
    {
        return target;
    }

    /* method properties (max locals and stack) written into the header */
    public abstract MethodProperties getMethodProperties();

    /**
     * Writes the serialized stream to a file and closes the file even when write fails; any
     * IOException is reported as a CodeGenerationException naming the file.
     */
    public void saveCodeStream(String filename)
      throws CodeGenerationException
    {
	try {
	    DataOutputStream os=
	      new DataOutputStream(new BufferedOutputStream(
               new FileOutputStream(filename)));
	    try {
		write(os);
	    } finally {
		os.close();
	    }
        } catch (IOException e) {
            throw new CodeGenerationException(
              "can't create output file " + filename);	
	}
    }
    

    /**
     * Layout: magic, version, packed target word, max locals, max stack, code length, bss size and
     * constant table offset, then the code bytes, the fixup int count and ints, and the name count
     * and UTF names. The assert requires close() to have run first.
     */
    public void write(DataOutputStream os)
      throws CodeGenerationException, IOException
    {
	assert_(!open && codeArray!=null,
	   "Too early or too late to save CodeStream");
	os.writeInt(MAGIC_NUMBER);
	os.writeInt(VERSION);
	// Architecture goes in the top byte and version in the next, with features ORed into the low
	// bits; for example, architecture 86, version 0 and features 0 give 0x56000000.
	os.writeInt((target.getArchitecture() << 24) |
	  (target.getVersion() << 16) | target.getFeatures());
	MethodProperties methodProperties = getMethodProperties();
	os.writeInt(methodProperties.maxLocals);
	os.writeInt(methodProperties.maxStack);
	os.writeInt(index);
	os.writeInt(bssSize);
	os.writeInt(constantTableOffset);
	os.write(codeArray, 0, index);
	// This is the int count, which is twice the number of fixups.
	os.writeInt(fixupTable.length);
	for (int i = 0; i < fixupTable.length; i++)
	    os.writeInt(fixupTable[i]);
	os.writeInt(methodNameTable.length);
	for (int i = 0; i < methodNameTable.length; i++)
	    os.writeUTF(methodNameTable[i]);
	os.flush();
    }

    public byte[] getBytes()
      throws CodeGenerationException, IOException
    {
	// 1500 is only the initial capacity; the buffer grows as needed.
	ByteArrayOutputStream bos = new ByteArrayOutputStream(1500);
	write(new DataOutputStream(bos));
	return bos.toByteArray();
    }
    
    /**
     * A new string gets the current table size as its index, so indices stay dense from 0: A gets
     * 0, B gets 1, and A again gets 0. close() relies on this density to fill methodNameTable by
     * index.
     */
    private int getStringIndex(Hashtable hash, String str)
    {
	Object resObject = hash.get(str);
	Integer resInt;
	if (resObject == null) {
	    resInt = new Integer(hash.size());
	    hash.put(str, resInt);
	} else
	    resInt = (Integer)resObject;
	return resInt.intValue();
    }

    int getLength()
    {
	return index;
    }

    public int getIndex()
    {
	return index;
    }

    public static void assert_(boolean flag)
      throws CodeGenerationException
    {
	if (!flag)
	    throw new CodeGenerationException();
    }

    public static void assert_(boolean flag, String msg)
      throws CodeGenerationException
    {
	if (!flag)
	    throw new CodeGenerationException(msg);
    }

    /**
     * Affix this label to the CodeStream position at index+dis
     */
    public void affixHere(CodeLabel codeLabel, int dis)
      throws CodeGenerationException
    {
	// A label can be affixed only once: removing it from the outstanding list makes a second
	// attempt throw, as does a label this stream never allocated.
	if (labelList.removeElement(codeLabel))
	    codeLabel.affixHere(index + dis);
	else
	    throw new CodeGenerationException(
		"unknown CodeLabel " + codeLabel);
    }
    
    /**
     * Affix this label to the CodeStream position at index+0
     */
    public void affixHere(CodeLabel codeLabel) 
      throws CodeGenerationException
    {
	affixHere(codeLabel, 0);
    }


    /**
     * Emit a byte into the code stream.
     */
    public final void appendByte(int b)
    {
	// Grows by 128 bytes only when the buffer is exactly full, which is enough room for one byte.
	if (index == codeArray.length) {
	    byte[] newCodeArray = new byte[codeArray.length + CODEARRAYINCR];
	    System.arraycopy(codeArray,0,newCodeArray,0,codeArray.length);
	    codeArray = newCodeArray;
	}
	codeArray[index++] = (byte) b;
    }

    /**
     * Set a word value (little-endian) in the code stream at the given
     * offset.
     */
    public final void setWord(int offset, int w)
    {
	// Writes the low byte first and never grows the buffer, so offset+3 must already lie inside
	// it; 0x12345678 becomes 78 56 34 12.
	codeArray[offset++] = (byte)(w & 0xff);
	codeArray[offset++] = (byte)((w >> 8) & 0xff);
	codeArray[offset++] = (byte)((w >> 16) & 0xff);
	codeArray[offset] = (byte)((w >> 24) & 0xff);
    }

    /**
     * Emit a halfWord (2 bytes) into the code stream.
     */
    public final void appendHalfWord(int w)
    {
	// Grows when fewer than three bytes remain, which covers the two bytes written; one 128-byte
	// step is enough.
	if (index + 3 > codeArray.length) {
	    byte[] newCodeArray = new byte[codeArray.length + CODEARRAYINCR];
	    System.arraycopy(codeArray,0,newCodeArray,0,codeArray.length);
	    codeArray = newCodeArray;
	}
	codeArray[index++] = (byte)(w & 0xff);
	codeArray[index++] = (byte)((w >> 8) & 0xff);
    }

    /**
     * Emit a word (4 bytes) into the code stream.
     */
    public final void appendWord(int w)
    {
	// Grows when fewer than five bytes remain, so all four of setWord's writes stay in range.
	if (index + 5 > codeArray.length) {
	    byte[] newCodeArray = new byte[codeArray.length + CODEARRAYINCR];
	    System.arraycopy(codeArray,0,newCodeArray,0,codeArray.length);
	    codeArray = newCodeArray;
	}
	setWord(index, w);
	index += 4;
    }

    /**
     * Emit a long (8 bytes) into the code stream.
     */
    public final void appendLong(long l)
    {
	int  tmp;

	// Writes the low word first, then the high word, giving eight little-endian bytes; for
	// 0x0000000100000002L the words are 2, then 1.
	tmp = (int) (l & 0xffffffffL);
	appendWord(tmp);
	l >>= 32;
	tmp = (int) (l & 0xffffffffL);
	appendWord(tmp);
    }

    /**
     * Emit a  float (4 bytes) into the code stream.
     */
    public final void appendFloat(float f)
    {
	appendWord(Float.floatToIntBits(f));
    }

    /**
     * Emit a string into the code stream (including terminating
     * nul char).
     */
    public final void appendString(String str)
    {
    	// Uses the platform default charset, so the bytes for non-ASCII text depend on it; "ab"
    	// emits three bytes, including the trailing 0.
    	byte bArray[] = str.getBytes();
    	
    	for (int i = 0;i < bArray.length;i++)
    		appendByte(bArray[i]);
    	
    	appendByte(0);
    }


    /**
     * Retreive a word (native integer) from the code stream at the
     * given position.
     */
    public final int retrieveWord(int dataIndex)
    {
	int result;
	int b;

	result=0;
	// Reads the four bytes from the highest address down and undoes the sign extension of Java
	// bytes, so bytes 78 56 34 12 yield 0x12345678, the inverse of setWord.
	dataIndex+=4;
	for(int i=0;i<4; i++) {
	    b = codeArray[--dataIndex];
	    if (b < 0)
		b += 256;
	    result = result * 256 + b;
	}
	return result;
    }

    public CodeLabel allocateLabel(String tag, boolean isScope)
    {
	// Registers the label as outstanding; close() fails if such a label is still unaffixed and its
	// reference count is above zero.
	CodeLabel codeLabel = new CodeLabel(this, tag, isScope);
	labelList.add(codeLabel);
	return codeLabel;
    }
    
    /**
     * Pairs a fixup type with the code offset it applies to; close() flattens these into
     * fixupTable in the order they were added.
     */
    private class Fixup
    {
	int fixupType;
	int fixupAddr;

	Fixup(int fixupType, int fixupAddr)
	{
	    this.fixupType = fixupType;
	    this.fixupAddr = fixupAddr;
	}
    }

    /**
     * Add a fixup of the specific type at the current codeStream
     * position.
     */
    public final void addFixupHere(int fixupType)
    {
	// Records the current index, so callers must add the fixup before emitting the bytes it
	// patches.
	fixups.add(new Fixup(fixupType, index));
    }

    /**
     * Add a fixup for a member fixup.
     */
    public final void addFixupHere(int fixupType, String className, int fnpIndex)
      throws CodeGenerationException
    {
	// Interns the class name into the method name table, reusing its index if already present.
	int classNameIndex =
	    getStringIndex(methodNameHash, className);
        // The caller must pass only the sign bit. The class index is then packed from bit 16 up
        // and fnpIndex into the low 16 bits, so index 2 and fnp 5 give 0x80020005. The two fields
        // stay apart only while fnpIndex is below 65536.
        assert_(fixupType == Integer.MIN_VALUE);
	fixupType |= (classNameIndex << 16) | fnpIndex;
	fixups.add(new Fixup(fixupType, index));
    }

    /**
     * Allocate a zeroed address slot for invokeInterface method search
     */
    public final CodeLabel allocateAddrZeroSlot()
    {
        // close() places this label on a zero word after the constant table.
        CodeLabel result = allocateLabel("intSlot:invokeInterface", false);
        addrSlots.add(result);
        return result;
    }

    public final CodeLabel allocateFloatCodeConstant(float f)
    {
	// Keyed by the float's bit pattern, so equal patterns share one constant; floatToIntBits maps
	// every NaN to one pattern, while 0.0f and -0.0f stay distinct.
	Integer key = new Integer(Float.floatToIntBits(f));
	Object entry = shortCodeConstants.get(key);
	CodeLabel result;
	if (entry == null) {
	    CodeConstant v = new CodeConstant(key);
	    shortCodeConstants.put(key, v);
	    result = v.getLabel();
	} else {
	    result = ((CodeConstant)entry).getLabel();
	}
	
	return result;
    }

    public final CodeLabel allocateDoubleCodeConstant(double d)
    {
	// Stored under its long bit pattern, so a double and a long with the same bits share one
	// entry.
	return allocateLongCodeConstant(Double.doubleToLongBits(d));
    }
    
    public final CodeLabel allocateLongCodeConstant(long l)
    {
	// Reuses the label of an existing constant with the same value.
	Long key = new Long(l);
	Object entry = longCodeConstants.get(key);
	CodeLabel result;
	if (entry == null) {
	    CodeConstant v = new CodeConstant(key);
	    longCodeConstants.put(key, v);
	    result = v.getLabel();
	} else {
	    result = ((CodeConstant)entry).getLabel();
	}
	
	return result;
    }

    public final CodeLabel allocateFieldFixupBlockHere(String className, int fnpIndex, boolean allowNull)
    {
	// The key separates the class name from the index, for example "Foo", 12, true gives
	// "Foo:12true", so "Foo1", 2 and "Foo", 12 get different blocks.
	String keyname = className + ":" + fnpIndex + allowNull; 
	CodeConstant v = (CodeConstant)longCodeConstants.get(keyname);
	if (v == null) {
	    v = new CodeConstant(className, fnpIndex, 
	      allowNull ? RESOLVEFIELDMAYBE : RESOLVEFIELD);
	    longCodeConstants.put(keyname, v);
	}
	return v.getLabel();
    }

    public final CodeLabel allocateAddrCodeConstant(int fixupType, String clazz,
      int fnp, int value)
    {
	// AddressFixup's hashCode and equals make it the lookup key, so a matching earlier request
	// returns the same label.
	Object key = new AddressFixup(fixupType, clazz, fnp, value);
	CodeConstant cnst = (CodeConstant)longCodeConstants.get(key);
	if (cnst == null) {
	    cnst = new CodeConstant(key);
	    longCodeConstants.put(key, cnst);
	}
	return cnst.getLabel();
    }

    public final CodeLabel allocateAddrCodeConstant(int fixupType, int value)
    {
	// A null class name makes the constant's resolve record a plain fixup instead of a packed
	// member fixup.
	return allocateAddrCodeConstant(fixupType, null, 0, value);
    }

    public final CodeLabel allocateAddrCodeConstant(int fixupType,
						    Label[] table,
						    CodeLabel defaultLabel)
    {
	CodeConstant codeConst = new CodeConstant(fixupType, table, defaultLabel);
	Object result = longCodeConstants.put(codeConst,codeConst);
	return ((result == null) ? codeConst : (CodeConstant)result).getLabel();
    }

    public final CodeLabel allocateStringCodeConstant(String s, boolean isScope)
    {
	CodeConstant codeConst = new CodeConstant(s, isScope);
	Object result = shortCodeConstants.put(codeConst, codeConst);
	return ((result == null) ? codeConst : (CodeConstant)result).getLabel();
    }


    /**
     * Pairs constant data with the label that close() affixes at the data's position. The label is
     * allocated at construction, so each constant stays outstanding until close() places it.
     */
    private class CodeConstant
    {
	private Object data;
	private CodeLabel label;
		
	CodeConstant(Object data)
	{
	    this.data = data;
	    label = allocateLabel("codeConst", false);
	}

	/* allocate a FieldFixupBlock constant */
	CodeConstant(String className, int fnpIndex, int fixupType)
	{
	    data = new FieldFixupBlock(className, fnpIndex, fixupType);
	    label = allocateLabel("codeConst:FieldFixupBlock", false);
	}

	CodeConstant(String s, boolean isScope)
	{
	    data = s;
	    label = allocateLabel("codeConst:String", isScope);
	}

	CodeConstant(int fixupType, int addr)
	{
	    data = new AddressFixup(fixupType, addr);
	    label = allocateLabel("codeConst:address", false);
	}

	CodeConstant(int fixupType, Label[] table, CodeLabel defaultLabel)
	{
	    data = new DataTable(fixupType, table, defaultLabel);
	    label = allocateLabel("codeConst:tableaddress", false);
	}
	            
	Object getItem()
	{
	    return data;
	}

	CodeLabel getLabel()
	{
	    return label;
	}

                
	/* hash by the wrapped constant data */
	public int hashCode()
	{
	    return data.hashCode();
	}
    }	

    private abstract class ConstantTableItem
    {
	protected int fixupType;

	public abstract void resolve()
	  throws CodeGenerationException;
	
	/**
	 * Emits one address slot: 4 bytes with 32-bit pointers, otherwise 8 bytes with the int
	 * sign-extended, so -1 becomes eight 0xff bytes.
	 */
	protected final void emitAddress(int addr)
	{
	    if (has32bitPointers) {
		appendWord(addr);
	    } else {
		appendLong((long)addr);
	    }
	}
    }

    private class AddressFixup extends ConstantTableItem
    {
	private String className;
	private int poolIndex;
	private int offset;

	AddressFixup(int fixupType, String className, int poolIndex, int offset)
	{
	    this.className = className;
	    this.fixupType = fixupType;
	    this.poolIndex = poolIndex;
	    this.offset = offset;
	}

	public int hashCode()
	{
	    int strVal = className == null ? 0 : className.hashCode();
	    return strVal + (fixupType << 8) + (poolIndex << 4) + offset;
	}

	public boolean equals(Object what)
	{
	    if (what instanceof AddressFixup) {
		AddressFixup other = (AddressFixup)what;
		return ((className == other.className) &&
		  (fixupType == other.fixupType) &&
		  (poolIndex == other.poolIndex) &&
		  (offset == other.offset));
	    }
	    return false;
	}

	AddressFixup(int fixupType, int offset)
	{
	    className = null;
	    this.fixupType = fixupType;
	    this.offset = offset;
	}
	
	/**
	 * Records the fixup at the slot's start, then emits the stored offset into that slot.
	 */
	public void resolve()
	  throws CodeGenerationException
	{
	    if (className != null)
		addFixupHere(fixupType, className, poolIndex);
	    else	
		addFixupHere(fixupType);
	    emitAddress(offset);
	}
    }

    private class ClassFixupBlock extends ConstantTableItem
    {
	String className;

	ClassFixupBlock(String className, int fixupType)
	{
	    this.fixupType = fixupType;
	    this.className = className;
	}

	/**
	 * Emits three address slots: a zeroed one carrying this block's fixup, one holding a
	 * forward-reference token to the class name string under fixup type 0, and a final zeroed one.
	 * When this runs while close() lays out the long constants, the string allocated here is still
	 * emitted, because the short constants are enumerated afterwards.
	 */
	public void resolve()
	  throws CodeGenerationException
	{
	    addFixupHere(fixupType);
	    emitAddress(0);

	    CodeLabel classNameLabel = allocateStringCodeConstant(className, false);
	    addFixupHere(0);
	    emitAddress(classNameLabel.genForwardRefToken());
	    emitAddress(0);
	}
    }
	

    private class FieldFixupBlock extends ConstantTableItem
    {
	String className;
	int poolIndex;
	
	FieldFixupBlock(String className, int poolIndex, int fixupType)
	{
	    this.className = className;
	    this.poolIndex = poolIndex;
	    this.fixupType = fixupType;
	}
	
	/**
	 * Emits three address slots: zero with the fixup, then the pool index, then zero.
	 */
	public void resolve()
	  throws CodeGenerationException
	{
	    addFixupHere(fixupType);
	    emitAddress(0);
	    emitAddress(poolIndex);
	    emitAddress(0);
	}
    }

    private class DataTable extends ConstantTableItem
    {
	Label[] table;
	CodeLabel defaultLabel;

	DataTable(int fixupType, Label[] table, CodeLabel defaultLabel)
	{
	    this.fixupType = fixupType;
	    this.table = table;
	    this.fixupType = fixupType;
	    this.defaultLabel = defaultLabel;
	}

	/**
	 * One entry per table label plus the default label at the end; a table of 3 gives 4 entries,
	 * and index 3 is the default.
	 */
	int size()
	{
	    return table.length + 1;
	}
	
	CodeLabel elementAt(int index)
	{
	    if (index == table.length)
		return defaultLabel;
	    return (CodeLabel)table[index];
	}

	public void resolve()
	  throws CodeGenerationException
	{
	    // Only fixup type 0 is accepted, and every target label must already be affixed, because
	    // its offset is read and emitted now.
	    assert_(fixupType == 0);
	    for (int j = 0; j < size(); j++) {
		CodeLabel nextTarget = elementAt(j);
		int dis = nextTarget.getCurrentOffset();
		assert_(nextTarget.isLabelAssigned(),
		    "unresolved multiway branch");
		addFixupHere(fixupType);
		emitAddress(dis);
	    }
	}
    }
	    


    /**
     * Close the code stream: lay out the constant table, address slots,
     * fixup table and method name table.
     */
    public void close()
      throws CodeGenerationException
    {
	int fixTableIndex = 0;

	assert_(open, "Attempt to close a previously-closed CodeStream");
	// Cleared at once, so a second close() fails the assert above and write() becomes allowed.
	open = false;
	// Pad the code stream so the constant table starts on
	// a nice 8-byte boundary.
	index = (index + 7) & (~7);
	// The line above rounds 13 up to 16 and leaves 16 unchanged; the constant table starts there.
	constantTableOffset = index;
	Enumeration elements;
	int i;
	// Hashtable enumeration order is unspecified, so constants are not laid out in allocation
	// order; only their labels locate them.
	elements = longCodeConstants.elements();
	while (elements.hasMoreElements()) {
	    CodeConstant cnst = (CodeConstant)elements.nextElement();
	    Object item = cnst.getItem();
	    // Each entry's label is affixed 4 bytes past the entry's first byte.
	    affixHere(cnst.getLabel(), 4);
	    // A Long entry is a raw 8-byte value; any other long entry is a ConstantTableItem that
	    // emits its own slots and fixups.
	    if (item instanceof Long) {
		long v = ((Long)item).longValue();
		appendLong(v);
	    } else {
		ConstantTableItem cti = (ConstantTableItem)item;
		cti.resolve();
	    }
	}
	// Nulled, so any later long-constant allocation fails.
	longCodeConstants = null;
	
	elements = shortCodeConstants.elements();
	while (elements.hasMoreElements()) {
	    CodeConstant cnst = (CodeConstant)elements.nextElement();
	    Object item = cnst.getItem();
	    affixHere(cnst.getLabel(), 4);
	    if (item instanceof Integer) {
		Integer j = (Integer)item;
		appendWord(j.intValue());
	    } else if (item instanceof String) {
		// The padding below rounds the end up to 4: a string ending at 23 is padded to 24, and one
		// ending at 24 is unchanged.
		appendString((String)item);
		// Pad the code stream so next code immediate
		// aligns on 4-byte boundary.
		index = (index + 3) & (~3);
	    } else {
		throw new CodeGenerationException(
		  "type err in constant tbl: " + item.getClass());
	    }
	}
	shortCodeConstants = null;
	
	//
	// add space for the address slots
	// These are currently all zeros!
	if (addrSlots.size() != 0) {
	    // Each slot label is placed on its own zero word after all constants.
	    int size = addrSlots.size();
	    for (i = 0; i < size; i++) {
		CodeLabel cl = (CodeLabel)addrSlots.get(i);
		affixHere(cl, 4);
		appendWord(0);
	    }
	}
	addrSlots = null;

	int fixupTableSize = fixups.size();
	// Flattened as type and address pairs, in the order they were recorded.
	fixupTable = new int[fixupTableSize*2];
	if (fixupTableSize > 0) {
	    fixTableIndex = 0;
	    for (i=0;i<fixups.size();i++) {
		Fixup value = (Fixup)fixups.get(i);
		fixupTable[fixTableIndex++] = value.fixupType;
		fixupTable[fixTableIndex++] = value.fixupAddr;
	    }
	    fixups = null;
	}

	// Each class name lands at the dense index getStringIndex gave it, with dots turned into
	// slashes, so java.lang.Object becomes java/lang/Object.
	methodNameTable = new String[methodNameHash.size()];
	for (Enumeration e = methodNameHash.keys();e.hasMoreElements();){
	    String keyString = (String)e.nextElement();
	    Integer index = (Integer)methodNameHash.get(keyString);
	    methodNameTable[index.intValue()] = 
	      keyString.replace('.', '/');
	}
	methodNameHash = null;
	// Leftover labels are tolerated if nothing references them; each referenced one is reported,
	// and then close fails as a whole.
	if (!labelList.isEmpty()) {
	    boolean throwError = false;
	    for (Enumeration e=labelList.elements();e.hasMoreElements();) {
		CodeLabel label = (CodeLabel)e.nextElement();
		if (label.referenceCount > 0) {
		    System.out.println("WARN: undefined code label: " + label); 
		    throwError = true;
		}	
	    }
	    if (throwError) {
		throw new CodeGenerationException(
		    "CodeStream: at least one undefined label!");
	    }
	}
	labelList = null;
    }

    /**
     * Returns true if the parameter is representable in a signed 8-bit integer
     * field of an instruction
     */
    public static boolean fitsImm8(int n)
    {
	// Shifts the signed range -128..127 onto 0..255: -128 gives 0 and passes, while 128 gives 256
	// and fails.
	n = n + 128;
	return n < 256 && n > -1;
    }

    /**
     * Returns true if the parameter is representable in a signed 16-bit integer
     * field of an instruction
     */
    public static boolean fitsImm16(int n)
    {
	// Same shift for -32768..32767; a value near Integer.MAX_VALUE wraps negative and is rejected
	// too.
	n = n + 32768;
	return n < 65536 && n > -1;
    }

    /**
     * Returns true if the parameter is representable in a signed 32-bit integer
     * field of an instruction
     */
    public static boolean fitsImm32(long n)
    {
	// Done in long arithmetic so the shifted range 0..2^32-1 cannot overflow; 2147483648 gives
	// 2^32 and fails.
	n = n + 0x80000000L; 
	return n < 0x100000000L && n > -1L;
    }

    /**
     * Returns true if the parameter is representable in a unsigned 8-bit integer
     * field of an instruction
     */
    public static boolean fitsImm8Unsigned(int n)
    {
	// Accepts exactly 0..255.
	return n < 256 && n > -1;
    }

    /**
     * Returns true if this CodeStream is currently counting cycles as
     * it emits code.
     */
    public abstract boolean isCountingCycles();

    /**
     * Generate code to start the cycle counter at offset into the
     * current saved cycle counter array.
     */
    public abstract void gen_startCycleCounter(int counterId)
        throws CodeGenerationException;

    /**
     * Generate code to report the cycle counter.
     */
    public abstract void gen_reportCycleCounter()
        throws CodeGenerationException;
}
