/*
 * Abstract branch op with one result variable and exactly two successors. Index 0 is target, the
 * normal continuation, and index 1 is exceptionNode, taken when the op throws. The base class
 * implements the result and successor accessors, asserting on every index. It prints the op as
 * "dest := name(args) -> goto target, on exception goto node". It records in MethodProperties
 * whether an exception leaves the method or is caught in it. Subclasses supply the result type and
 * may override the exception type.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CompilationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.PotentialType;
import cysaren.compiler.Type;
import cysaren.compiler.java.MethodProperties;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.ssakit.BranchOp;
import cysaren.ssakit.ExitNode;
import cysaren.ssakit.Node;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;

/**
 * A base class for ops that produce a single result and may throw an exception.
 */
 
public abstract class CheckedSingleResultOp extends BranchOp implements PropertySetter
   {
   /**
    * Sole result, index 0; setResult replaces it.
    */
   protected Variable         dest;
   protected Node target;
   /**
    * Successor 1, taken when the op throws.
    */
   protected Node exceptionNode;
   
   protected CheckedSingleResultOp( Variable dest, Node target, Node exceptionNode )
      {
      this.dest = dest;
      this.target = target;
      this.exceptionNode = exceptionNode;
      }
   
   /**
    * Return the type of this instruction's result.
    */
    
   protected abstract Type getResultType()
         throws MetaclassLoaderException;
         
   /**
    * Indicate whether this op falls through if no exception is thrown.
    */
    
   protected boolean fallsThroughOnSuccess( Emitter backEnd )
      {
      // True when the linear layout places target right after this op, so success needs no jump;
      // backEnd is not consulted.
      return getLinearizationNext() == target;
      }
   
   /**
    * Return any exception that might be thrown by this instruction.
    */
   
   protected Type getExceptionType()
         throws MetaclassLoaderException
      {
      // The default is the world's unchecked exception type; subclasses override this for more
      // specific exceptions.
      return ((JavaFlowgraph)getFlowgraph()).getWorld().getUncheckedExceptionType();
      }
   
   protected final PotentialType computeResultType( int resultIndex )
         throws CompilationException
      {
      CompilerObject.assert_( resultIndex == 0 );
      return getResultType();
      }

   public final int getResultCount()
      {
      return 1;
      }
   
   public final Variable getResult( int resultIndex )
      {
      CompilerObject.assert_( resultIndex == 0 );
      return dest;
      }
   
   protected final void setResult( int resultIndex, Variable newValue )
      {
      CompilerObject.assert_( resultIndex == 0 );
      dest = newValue;
      }
   
   public int getSuccCount()
      {
      return 2;
      }
   
   public Node getSucc( int index )
      {
      CompilerObject.assert_( index == 0 || index == 1 );
      // Index 0 maps to target and index 1 to exceptionNode, the same mapping setSucc uses.
      return index == 0 ? target : exceptionNode;
      }
   
   public void setSucc( int index, Node newValue )
      {
      CompilerObject.assert_( index == 0 || index == 1 );
      
      if( index == 0 )
         {
         target = newValue;
         }
      else
         {
         exceptionNode = newValue;
         }
      }
   
   public boolean selectDefaultBranch()
      {
      // Selecting successor 0 drops the exception path, so the op must be side-effect free.
      CompilerObject.assert_( isSideEffectFree() );
      return selectBranch( 0 );
      }
   
   public void printTo( PrintWriter stream )
      {
      // The type prefix is printed only when the flowgraph's printTypes flag is set and dest has a
      // potential type.
      if( getFlowgraph().printTypes )
         {
         PotentialType  t = dest.getPotentialType();
         
         if( t != null )
            {
            stream.print( t );
            stream.print( " " );
            }
         }

      dest.printTo( stream );
      stream.print( " := " );
      printExpression( stream );
      stream.print( " -> goto " + target + ", on exception goto " + exceptionNode );
      }
      
   protected void printExpression( PrintWriter stream )
      {
      stream.print( getName() );
      stream.print( "(" );
      
      // Sources are printed comma-separated in source order.
      for( int i = 0; i < getSourceCount(); i++ )
         {
         if( i > 0 )
            {
            stream.print( ", " );
            }
         
         Value    use = getSource( i );
         use.printTo( stream );
         }
      
      stream.print( ")" );
      }

   public void setProperties( MethodProperties properties )
      {
      if( exceptionNode instanceof ExitNode )
         {
         // An exception here leaves the method.
         
         properties.throwsExceptions = true;
         }
      else
         {
         // An exception here goes to a handler in this method.
         
         properties.catchesExceptions = true;
         }
      }
   }
