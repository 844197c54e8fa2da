/*
 * Marks as pure the reads of fields that the flowgraph never writes, and the array loads of
 * element categories that it never stores to. visitOp records the getters of each field in
 * fieldTable and replaces the entry with the WRITTEN sentinel on any other field op. It also drops
 * the load list of an array category on the first store to that category. After traversal,
 * markFields and markArrayLoads call setPure on what remains. Any invoke or monitor op throws
 * AbandonTraversal, which visitFlowgraph catches before marking, so that flowgraph gets no marks
 * at all.
 */
package cysaren.javaops;

import java.util.Enumeration;
import java.util.Hashtable;

import cysaren.compiler.CompilationException;
import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.Type;
import cysaren.metajava.ArrayType;
import cysaren.metajava.Field;
import cysaren.metajava.JavaType;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.ssakit.Flowgraph;
import cysaren.ssakit.Op;
import cysaren.ssakit.Phase;
import cysaren.util.Vector;

/**
 * Identify and mark immutable fields.
 *
 * At the moment, we just assume that any field never written is effectively constant.
 */

public class ConstantFieldDetection extends Phase
   {
   public static void apply( Flowgraph flowgraph )
         throws CompilationException
      {
      new ConstantFieldDetection( flowgraph ).run();
      }

   private ConstantFieldDetection( Flowgraph flowgraph )
      {
      super( flowgraph );
      
      // Each category starts with an empty list; a null slot later means a store to that category
      // was seen.
      for( int i = 0; i < pureArrayLoads.length; i++ )
         {
         pureArrayLoads[i] = new Vector();
         }
      }
   
   protected void visitFlowgraph()
         throws CompilationException
      {
      // Traversal and marking share one try block, so an abandon thrown during traversal skips all
      // marking.
      try
         {
         traverseNodes( flowgraph );
         markFields();
         
         for( int i = 0; i < MAX_TYPE_CATEGORY; i++ )
            {
            Vector      vector = pureArrayLoads[i];
            
            // Categories nulled by a store are skipped.
            if( vector != null )
               {
               markArrayLoads( vector );
               }
            }
         }
      catch( AbandonTraversal a )
         {
         }
      }
   
   protected void visitOp( Op op )
         throws CompilationException
      {
      if( op instanceof FieldOp )
         {
         Field field = ((FieldOp)op).getField();
      
         // Every field op that is not a getter is treated as a write.
         if( op instanceof FieldGetter )
            {
            addGetter( field, (FieldGetter)op );
            }
         else
            {
            markAsWritten( field );
            }
         }
      else if( op instanceof ArrayStore )
         {
         int         n = elementTypeCategory( ((ArrayStore)op).getArrayType() );
         
         // A store disqualifies every load of that category, including loads already collected,
         // since visit order need not match execution order. For example, a store into an int[]
         // nulls slot 1.
         pureArrayLoads[n] = null;
         }
      else if( op instanceof ArrayLoad )
         {
         int         n = elementTypeCategory( ((ArrayLoad)op).getArrayType() );
         
         // Loads seen after a store to their category are not recorded.
         if( pureArrayLoads[n] != null )
            {
            pureArrayLoads[n].add( op );
            }
         }
      else if( op instanceof InvokeOp ||
            op instanceof MonitorEnter ||
            op instanceof MonitorExit )
         {
         // The pass gives up entirely on calls and monitor operations, whose effects on fields and
         // arrays are not visible here.
         throw AbandonTraversal.ABANDON;
         }
      }
      
   private void addGetter( Field field, FieldGetter op )
      {
      // Volatile fields are never marked, and getters that are already pure add nothing.
      if( field.isVolatile() || op.isPure() )
         {
         // No useful information here.
         
         return;
         }
      
      Object      entry = fieldTable.get( field );
      
      // Once a field is written it stays WRITTEN; later getters are not recorded.
      if( entry == WRITTEN )
         {
         return;
         }
         
      if( entry == null )
         {
         // A single getter is stored directly; a vector is only
         // allocated once there are several.
            
         fieldTable.put( field, op );
         }
      else if( entry instanceof Vector )
         {
         ((Vector)entry).add( op );
         }
      else
         {
         // The only other state is a single getter stored directly, which becomes a two-element
         // vector on the second getter.
         assert_( entry instanceof GetField || entry instanceof GetStatic );
            
         Vector      vector = new Vector();
            
         vector.add( entry );
         vector.add( op );
         fieldTable.put( field, vector );
         }
      }
   
   private void markAsWritten( Field field )
      {
      // The put overwrites any getter or vector already collected, so a write seen after reads
      // still disqualifies them.
      fieldTable.put( field, WRITTEN );
      }
      
   private Hashtable    fieldTable = new Hashtable();

   /**
    * Sentinel compared by identity; it never equals a getter or a vector.
    */
   private static final Object   WRITTEN = new Object();

   /**
    * Now that we have a list of accesses to each field, it's simple:  by definition,
    * if we have a read and no write, the value is constant.
    */

   private void markFields()
      {
      // Each entry is WRITTEN, a single getter or a Vector of getters; only the last two get
      // marked.
      for( Enumeration e = fieldTable.keys(); e.hasMoreElements(); )
         {
         Field  field = (Field)e.nextElement();
         Object entry = fieldTable.get( field );
         
         if( entry == WRITTEN )
            {
            // Nothing to see here; move right along.
            }
         else if( entry instanceof Vector )
            {
            Vector      vector = (Vector)entry;
            
            for( int j = 0, n = vector.size(); j < n; j++ )
               {
               FieldGetter    getter = (FieldGetter)vector.get( j );
               
               getter.setPure();
               }
            }
         else
            {
            FieldGetter      getter = (FieldGetter)entry;
            
            getter.setPure();
            }
         }
      }
      
   /**
    * Map an array element type to a small category index.
    */

   private int typeCategory( JavaType elementType )
      {
      // Categories run from 0 to 8, matching MAX_TYPE_CATEGORY of 9; for example, int maps to 1
      // and boolean to 8. An unknown type is an internal error.
      if( elementType.isReference() )
         {
         return 0;
         }
      else if( elementType.isIntType() )
         {
         return 1;
         }
      else if( elementType.isLongType() )
         {
         return 2;
         }
      else if( elementType.isFloatType() )
         {
         return 3;
         }
      else if( elementType.isDoubleType() )
         {
         return 4;
         }
      else if( elementType.isCharType() )
         {
         return 5;
         }
      else if( elementType.isShortType() )
         {
         return 6;
         }
      else if( elementType.isByteType() )
         {
         return 7;
         }
      else if( elementType.isBooleanType() )
         {
         return 8;
         }
      else
         {
         throw new InternalCompilerError( "bad array element type " + elementType );
         }
      }
      
   private int elementTypeCategory( Type arrayType )
         throws MetaclassLoaderException
      {
      // The array type is converted to a JavaType and cast to ArrayType, and its element type is
      // then categorised; for example, short[] gives 6.
      return typeCategory( ((ArrayType)JavaType.forType( arrayType )).getElementType() );
      }
      
    private static final int MAX_TYPE_CATEGORY = 9;
      
    private final Vector[]     pureArrayLoads = new Vector[MAX_TYPE_CATEGORY];
      
   private void markArrayLoads( Vector vector )
      {
      for( int j = 0, n = vector.size(); j < n; j++ )
         {
         ArrayLoad      loadOp = (ArrayLoad)vector.get( j );
         
         loadOp.setPure();
         }
      }

   /**
    * An exception to report that we've decided to abandon a failed traversal.
    */

   private static class AbandonTraversal extends RuntimeException
      {
      /**
       * One preallocated instance is thrown every time.
       */
      static final AbandonTraversal     ABANDON = new AbandonTraversal();
      }
   }
