/*
 * A deferred type for the elements of an array whose type is itself a DeferredType. Once the array
 * type resolves, a single array type yields its element type, and a union of array types yields
 * the union of their element types; either result is passed through promoteType. A null resolution
 * is passed on as null, and anything that is not an array is a VerificationException. A
 * self-dependent array type, and any call to merge, throw an Error.
 */
package cysaren.javaops;

import cysaren.compiler.CompilationException;
import cysaren.compiler.PotentialType;
import cysaren.compiler.Type;
import cysaren.compiler.UnionType;
import cysaren.metajava.ArrayType;
import cysaren.metajava.JavaType;
import cysaren.ssakit.DeferredType;
import cysaren.ssakit.Value;
import cysaren.ssakit.VerificationException;

/**
 * Compute the type of an array element, given a deferrable array type.  (By "deferrable",
 * we mean that the array type itself may not yet be determined.)
 */

public final class DeferredArrayElementType extends DeferredType
   {
   /**
    * Deferred type of the array operand; the element type is derived from it.
    */
   private DeferredType arrayType;
   
   public DeferredArrayElementType( Value target, DeferredType arrayType )
      {
      super( target );
      this.arrayType = arrayType;
      }

   public String exprToString()
      {
      // Printed as "elementtype(" followed by the array type's text and ")".
      return "elementtype(" + arrayType + ")";
      }

   protected Type resolveType()
         throws CompilationException
      {
      if( arrayType.isResolving() )
         {
         // The array type depends on its own element type; this is not yet supported.
   
         throw new Error( "unimplemented -- aload on recursive type" );
         }
         
      // A null result from the array type is returned unchanged.
      Type      type = arrayType.resolve();
      
      if( type == null )
         {
         return null;
         }
      
      if( type instanceof ArrayType )
         {
         return ((ArrayType)type).getElementType().promoteType();
         }
      else if( type instanceof UnionType )
         {
         UnionType      union = (UnionType)type;
         // result starts as null, and each component's element type is unioned into it in
         // component order.
         Type           result = null;
         int            n = union.getComponentCount();
         
         for( int i = 0; i < n; i++ )
            {
            Type     t = union.getComponent( i );
         
            if( t instanceof ArrayType )
               {
               Type  element = ((ArrayType)t).getElementType();
               
               result = element.union( result );
               }
            else
               {
               // Every component of the union must be an array type; the first that is not fails
               // verification.
               throw new VerificationException( t + " is not an array type" );
               }
            }
         
         // The accumulated type is converted to a JavaType before promotion.
         return JavaType.forType( result ).promoteType();
         }
      else
         {
         throw new VerificationException( type + " is not an array type" );
         }
      }

   protected void merge( PotentialType type )
      {
      // Always throws, whatever type is merged in.
      throw new Error( "unimplemented -- aload on recursive type: " + arrayType );
      }
   }
