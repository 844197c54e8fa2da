/*
 * A reference cast op in the SSA graph. Its type is the declared ReferenceType, it is emitted as a
 * plain copy from source to dest, and verification requires the source type to be compatible with
 * that type. As a NullCheckOp, it forwards null and non-null facts learned about its source to
 * every reader of dest that is also a NullCheckOp.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.PotentialType;
import cysaren.metajava.ReferenceType;
import cysaren.ssakit.Reader;
import cysaren.ssakit.UnaryOp;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;
import cysaren.util.Vector;

public class Cast extends UnaryOp implements NullCheckOp
   {
   /**
    * Target type of the cast, returned by computeType and checked by verify.
    */
   ReferenceType      type;
   
	public Cast( Variable dest, ReferenceType type, Value source )
      {
      super( dest, source );
      this.type = type;
      }
   
   public void printExpression( PrintWriter stream )
      {
      stream.print( "(" + type + ") " + source );
      }

   public void emit( Emitter backEnd )
         throws CodeGenerationException
      {
      // The emitted code only copies the value; the result occupies dest's location with the
      // source's contents.
      backEnd.copy( dest.getLocation(), source.getLocation() );
      }

   protected PotentialType computeType()
      {
      return type;
      }

   public void verify()
         throws VerificationException
      {
      // Fails verification when the source's type is not compatible with the cast type.
      if( !source.getType().isCompatible( type ) )
         {
         throw new VerificationException( this );
         }
      }
   
   /**
    * If the source is proven null, pass that fact along to any dependents.
    */
    
   public void valueIsNull( Value v )
      {
      // A deleted op ignores notifications.
      if( wasDeleted() )
         {
         return;
         }
      
      CompilerObject.assert_( v == source );
      
      // Dependents are collected first, so the notification loop runs over a fixed snapshot
      // instead of dest's live reader list.
      Vector      dependents = new Vector();
      
      for( int i = dest.getReaderCount()-1; i >= 0; i-- )
         {
         Reader  dependent = dest.getReader( i );
         
         if( dependent instanceof NullCheckOp )
            {
            dependents.add( dependent );
            }
         }

      for( int i = 0, n = dependents.size(); i < n; i++ )
         {
         NullCheckOp   dependent = (NullCheckOp)dependents.get( i );
         
         // The fact is restated for dest, because the cast passes the same reference through.
         dependent.valueIsNull( dest );
         }
      }
   
   /**
    * Ditto, for non-null values.
    */
    
   public void valueIsNotNull( Value v )
      {
      // As in valueIsNull, deleted ops ignore the notification and the readers are snapshotted
      // before they are told.
      if( wasDeleted() )
         {
         return;
         }
      
      CompilerObject.assert_( v == source );
      
      Vector      dependents = new Vector();
      
      for( int i = dest.getReaderCount()-1; i >= 0; i-- )
         {
         Reader  dependent = dest.getReader( i );
         
         if( dependent instanceof NullCheckOp )
            {
            dependents.add( dependent );
            }
         }

      for( int i = 0, n = dependents.size(); i < n; i++ )
         {
         NullCheckOp   dependent = (NullCheckOp)dependents.get( i );
         
         dependent.valueIsNotNull( dest );
         }
      }
   }
