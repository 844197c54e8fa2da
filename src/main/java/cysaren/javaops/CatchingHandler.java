/*
 * A Handler for a single catch entry. It delegates PC-range, exception-class and catch-all queries
 * to the wrapped ExceptionHandler and owns a block named after the handler PC. Control reaches
 * that block either through a Goto appended by handleException or through a "_pending" block,
 * built on first request, that first loads the pending exception into the exception variable.
 */
package cysaren.javaops;

import cysaren.metajava.ExceptionHandler;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.ssakit.Block;
import cysaren.ssakit.Goto;
import cysaren.ssakit.Node;

/**
 * Encapsulation for a single (logical) exception handler.  An
 * exception handler handles a single exception (declaration) over
 * a range of a particular handler block.
 */


final class CatchingHandler extends Handler
   {
   CatchingHandler( BytecodeConverter converter,
                    ExceptionHandler exceptionHandler,
                    Handler next )
      {
      super( converter.getFlowgraph(), converter.getExceptionVariable() );
      this.exceptionHandler = exceptionHandler;
      this.next = next;
      
      // For example, handler PC 42 gives the block name "handler_42".
      String name = "handler_" + exceptionHandler.getHandlerPC();
      
      this.block = converter.newBlock( name );
      }

   Handler clone( Handler next )
      {
      // Only next is reassigned on the copy; everything else is whatever Handler.clone produced.
      CatchingHandler   copy = (CatchingHandler)super.clone( next );
      
      copy.next = next;
      
      return copy;
      }

   String getName()
      {
      return block.getName();
      }
   
   /**
    * Following handler in the chain, set by the constructor and by clone.
    */
   private Handler next = null;

   final Handler getNext()
      {
      return next;
      }
   
   private ExceptionHandler exceptionHandler;
   
   ExceptionHandler getExceptionHandler()
      {
      return exceptionHandler;
      }
   
   int getStartPC()
      {
      return exceptionHandler.getStartPC();
      }
   
   int getExceptionIndex()
      {
      return exceptionHandler.getExceptionIndex();
      }

   int getEndPC()
      {
      return exceptionHandler.getEndPC();
      }
   
   int getHandlerPC()
      {
      return exceptionHandler.getHandlerPC();
      }
   
   Metaclass getException( Metaclass definer )
         throws MetaclassLoaderException
      {
      return exceptionHandler.getException( definer );
      }
   
   boolean catchesAllExceptions()
      {
      return exceptionHandler.catchesAllExceptions();
      }

   private final Block block;
      
   Block getBlock()
      {
      return block;
      }
 
   void handleException( Block testBlock )
      {
      // testBlock is ended with a jump straight to this handler's block.
      testBlock.append( new Goto( getBlock() ) );
      }
   
   Node getPendingExceptionNode()
      {
      // The block is created on the first call and cached, so every caller shares one pending
      // block, for example "handler_42_pending".
      Block block = pendingExceptionBlock;
      
      if( block == null )
         {
         block = flowgraph.newBlock( getName() + "_pending" );
         // The exception is fetched into exceptionVariable before the jump, so the handler block
         // sees it in the same variable as on the direct path.
         block.append( new GetPendingException( exceptionVariable ) );
         block.append( new Goto( getBlock() ) );
      
         pendingExceptionBlock = block;
         }
      
      return block;
      }
   
   private Block pendingExceptionBlock = null;
   }
