/*
 * A JavaMachine for debugging that gives each variable a symbolic location "name@offset" in a
 * frame. Locals and parameters have separate offset counters. There is one allocation proxy per
 * value kind, each with a fixed size and no registers. Immediates are rendered as text such as
 * "#5L". Handles are used and retained, losesClassInitializations is false, and newEmitter returns
 * null.
 */
package cysaren.javaops;

import cysaren.compiler.AllocationProxy;
import cysaren.compiler.Emitter;
import cysaren.compiler.Frame;
import cysaren.compiler.Location;
import cysaren.compiler.java.JavaMachine;
import cysaren.compiler.java.MethodProperties;
import cysaren.ssakit.Flowgraph;

/**
 * A simple JavaMachine implementation, which allocates every variable at a
 * symbolic frame offset.  This is useful for debugging the core compiler.
 *
 * In addition, the associated Frame allocates separate local and parameter offsets,
 * so body and prologue translation can be tested independently.
 */

class DebugJavaMachine extends JavaMachine
   {
   public DebugJavaMachine()
      {
      }

   /**
    * Shared instance of this machine.
    */
   public static final JavaMachine MACHINE = new DebugJavaMachine(); 
   
   public String getName()
      {
      return "DebugJavaMachine";
      }
   
   public Frame newFrame( MethodProperties properties )
      {
      // We can add local variables as we go.
      
      return new DebugFrame( this );
      }
   
   public boolean usesHandles()
      {
      return true;
      }
   
   public boolean retainHandles()
      {
      return true;
      }
   
   public boolean losesClassInitializations()
      {
      return false;
      }
   
   private static class DebugFrame extends Frame
      {
      DebugFrame( DebugJavaMachine target )
         {
         super( target );
         }
      
      /**
       * Running offsets for the local and parameter areas, each starting at 0 and advanced by the
       * size of each allocation.
       */
      private int    sp = 0;
      private int    argp = 0;
      
      Location allocateLocal( String name, int size )
         {
         // The location takes the offset before the bump. For example, allocating int (4) and then
         // long (8) gives int@0 and long@4, and the next local starts at 12.
         Location    location = new DebugLocation( name, sp );
         
         sp += size;
         
         return location;
         }
      
      Location allocateParameter( String name, int size )
         {
         // Parameters get a "_param" suffix, so the first ref parameter is "ref_param@0".
         Location    location = new DebugLocation( name + "_param", argp );
         
         argp += size;
         
         return location;
         }
      }
   
   private static class DebugLocation extends Location
      {
      public DebugLocation( String name, int offset )
         {
         this.name = name;
         this.offset = offset;
         }
       
      public String toString()
         {
         return name + "@" + offset;
         }
      
      private String  name;
      private int     offset;
      }
      
   /**
    * Holds a kind name and byte size and forwards allocation to the frame; the frame passed in
    * must be a DebugFrame because of the cast.
    */
   private static class DebugAllocationProxy extends AllocationProxy
      {
      DebugAllocationProxy( String name, int size )
         {
         this.name = name;
         this.size = size;
         }
      
      private String name;
      private int size;
         
      public String getResourceName()
         {
         return name;
         }

      public Location allocateLocal( Frame frame )
         {
         return ((DebugFrame)frame).allocateLocal( name, size );
         }
            
      public Location allocateParameter( Frame frame )
         {
         return ((DebugFrame)frame).allocateParameter( name, size );
         }
            
      /**
       * Reports no registers, so every value is given a frame location.
       */
      public int totalRegisters()
         {
         return 0;
         }
         
      public int availableRegisters( Frame frame )
         {
         return 0;
         }
         
      /**
       * A proxy shares resources and merges only with itself, that is, with the same value kind.
       */
      public boolean sharesResources( AllocationProxy p )
         {
         return this == p;
         }

      public boolean canMerge( AllocationProxy p )
         {
         return this == p;
         }

      }
      
   /**
    * ref, int and float use 4 bytes; long and double use 8.
    */
   private static final AllocationProxy REF_PROXY = new DebugAllocationProxy( "ref", 4 );
   
   public AllocationProxy getRefAllocationProxy()
      {
      return REF_PROXY;
      }

   private static final AllocationProxy INT_PROXY = new DebugAllocationProxy( "int", 4 );
   
   public AllocationProxy getIntAllocationProxy()
      {
      return INT_PROXY;
      }

   private static final AllocationProxy LONG_PROXY = new DebugAllocationProxy( "long", 8 );
   
   public AllocationProxy getLongAllocationProxy()
      {
      return LONG_PROXY;
      }

   private static final AllocationProxy FLOAT_PROXY = new DebugAllocationProxy( "float", 4 );
   
   public AllocationProxy getFloatAllocationProxy()
      {
      return FLOAT_PROXY;
      }

   private static final AllocationProxy DOUBLE_PROXY = new DebugAllocationProxy( "double", 8 );
   
   public AllocationProxy getDoubleAllocationProxy()
      {
      return DOUBLE_PROXY;
      }
   
   public Emitter newEmitter( Flowgraph flowgraph )
      {
      return null;
      }
      
   private static class DebugImmediateValue extends Location
      {
      DebugImmediateValue( String name )
         {
         // Immediates print with a leading "#".
         this.name = "#" + name;
         }
     
      private String name;
     
      public String toString()
         {
         return name;
         }
     
      public boolean isImmediate()
         {
         return true;
         }
      }
      
   public Location immediateValue( int value )
      {
      // For example, 5 gives "#5", 5L gives "#5L", 1.5f gives "#1.5f" and 1.5 as a double gives
      // "#1.5d"; null gives "#null".
      return new DebugImmediateValue( String.valueOf( value ) );
      }
      
   public Location immediateValue( long value )
      {
      return new DebugImmediateValue( value + "L" );
      }
      
   public Location immediateValue( float value )
      {
      return new DebugImmediateValue( value + "f" );
      }
      
   public Location immediateValue( double value )
      {
      return new DebugImmediateValue( value + "d" );
      }
      
   public Location immediateNullValue()
      {
      return new DebugImmediateValue( "null" );
      }
   }
