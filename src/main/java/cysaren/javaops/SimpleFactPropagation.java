/*
 * Simplifies integer branches and boolean complements using facts proved by walking back from a
 * value to the op that wrote it. The Phase base drives visitOp, which sends IfIntEqualZero and
 * ComplementBoolean ops to their handlers; these ask the recursive checks valueIsZero,
 * valueIsNonZero and valueIsZeroOrOne about a source. Each check decides a LoadIntConstant by its
 * constant, holds for a Phi only if all its sources hold, and fails for any other writer. The phi
 * checks share phiStack to detect cycles and stop at MAX_PHI_DEPTH.
 */
package cysaren.javaops;

import cysaren.compiler.CompilationException;
import cysaren.ssakit.Flowgraph;
import cysaren.ssakit.Op;
import cysaren.ssakit.Phase;
import cysaren.ssakit.Phi;
import cysaren.ssakit.Reader;
import cysaren.ssakit.SSAVariable;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.ssakit.Writer;
import cysaren.util.Vector;

public class SimpleFactPropagation extends Phase {
   /**
    * Bound on how many nested phis a check will follow; at this depth an unvisited phi yields
    * false, so a longer chain is left undecided rather than proved.
    */
   private static final int MAX_PHI_DEPTH = 6;

   /**
    * Entry point: builds a phase for the flowgraph and runs it once; the constructor is private,
    * so this is the only way to run it.
    */
   public static void apply(Flowgraph flowgraph) throws CompilationException {
      new SimpleFactPropagation(flowgraph).run();
   }

   private SimpleFactPropagation(Flowgraph flowgraph) {
      super(flowgraph);
   }

   protected void visitOp(Op op) {
      if (op instanceof ComplementBoolean) {
         visitComplementBoolean((ComplementBoolean) op);
      } else if (op instanceof IfIntEqualZero) {
         visitIfIntEqualZero((IfIntEqualZero) op);
      }
   }

   /**
    * A zero source picks the then branch and a nonzero one the else branch; when neither can be
    * proved, as for a phi of 0 and 5, the branch is left as it is.
    */
   private void visitIfIntEqualZero(IfIntEqualZero op) {
      Value s = op.getSource(0);

      if (valueIsZero(s, 0)) {
         op.selectThenBranch();
      } else if (valueIsNonZero(s, 0)) {
         op.selectElseBranch();
      }
   }

   /**
    * When the source is known to be 0 or 1, the complement is marked canonical, and each
    * complement reading its result is a double complement equal to the source, so its uses are
    * redirected to s. Example: with s from a phi of constants 0 and 1, !!s becomes s.
    */
   private void visitComplementBoolean(ComplementBoolean op) {
      Value s = op.getSource(0);
      Variable d;
      Vector v;

      if (valueIsZeroOrOne(s, 0)) {
         op.setCanonical();
         d = op.getResult(0);
         v = null;
         // Matching readers are gathered first and rewritten in a second pass; the vector is only
         // created once a match is found.
         for (int i = 0, n = d.getReaderCount(); i < n; ++i) {
            Reader r = d.getReader(i);

            if (r instanceof ComplementBoolean) {
               if (v == null) {
                  v = new Vector();
               }

               v.add(r);
            }
         }

         if (v != null) {
            for (int i = 0, n = v.size(); i < n; ++i) {
               ComplementBoolean complement = (ComplementBoolean) v.get(i);

               // A gathered complement may have been deleted before its turn comes, and is then
               // skipped.
               if (!complement.wasDeleted()) {
                  complement.getResult(0).replaceUses(s);
               }
            }
         }
      }
   }

   /**
    * Phis on the current check path, indexed by depth; only slots below the current depth are
    * read, so stale entries above it are never consulted.
    */
   private final Phi[] phiStack = new Phi[MAX_PHI_DEPTH];

   /**
    * The value must be an SSAVariable or the cast throws.
    */
   private boolean valueIsZero(Value value, int phiDepth) {
      Writer w = ((SSAVariable) value).getWriter();

      if (w instanceof LoadIntConstant) {
         return ((LoadIntConstant) w).getValue() == 0;
      } else if (w instanceof Phi) {
         Phi p = (Phi) w;

         // A phi already on the path is a loop back to a check still in progress, so it is taken
         // as holding; the result then rests on the phi's other sources.
         for (int i = 0; i < phiDepth; ++i) {
            if (phiStack[i] == p) {
               return true;
            }
         }

         if (phiDepth >= MAX_PHI_DEPTH) {
            return false;
         }

         phiStack[phiDepth] = p;

         // Every source must be zero; one failing source, or one lying deeper than MAX_PHI_DEPTH,
         // makes the whole phi fail.
         for (int i = 0, n = p.getSourceCount(); i < n; ++i) {
            if (!valueIsZero(p.getSource(i), phiDepth + 1)) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Same walk as valueIsZero with the constant test inverted: a phi of 1 and -3 is nonzero, while
    * a phi of 1 and 0 is neither zero nor nonzero.
    */
   private boolean valueIsNonZero(Value value, int phiDepth) {
      Writer w = ((SSAVariable) value).getWriter();

      if (w instanceof LoadIntConstant) {
         return ((LoadIntConstant) w).getValue() != 0;
      } else if (w instanceof Phi) {
         Phi p = (Phi) w;

         for (int i = 0; i < phiDepth; ++i) {
            if (phiStack[i] == p) {
               return true;
            }
         }

         if (phiDepth >= MAX_PHI_DEPTH) {
            return false;
         }

         phiStack[phiDepth] = p;

         for (int i = 0, n = p.getSourceCount(); i < n; ++i) {
            if (!valueIsNonZero(p.getSource(i), phiDepth + 1)) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   private boolean valueIsZeroOrOne(Value value, int phiDepth) {
      Writer w = ((SSAVariable) value).getWriter();

      // A ComplementBoolean result is taken as already 0 or 1 without looking at its input.
      if (w instanceof ComplementBoolean) {
         return true;
      } else if (w instanceof LoadIntConstant) {
         int constant = ((LoadIntConstant) w).getValue();

         return constant == 0 || constant == 1;
      } else if (w instanceof Phi) {
         Phi p = (Phi) w;

         for (int i = 0; i < phiDepth; ++i) {
            if (phiStack[i] == p) {
               return true;
            }
         }

         if (phiDepth >= MAX_PHI_DEPTH) {
            return false;
         }

         phiStack[phiDepth] = p;

         for (int i = 0, n = p.getSourceCount(); i < n; ++i) {
            if (!valueIsZeroOrOne(p.getSource(i), phiDepth + 1)) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   private void visitDivInt(DivInt op) {
      SSAVariable dividend = (SSAVariable) op.getSource(0);
      SSAVariable divisor = (SSAVariable) op.getSource(1);
      Vector v = null;

      for (int i = 0, n = dividend.getReaderCount(); i < n; ++i) {
         Reader r = dividend.getReader(i);

         if (r instanceof RemInt &&
             r.getSource(0) == dividend && r.getSource(1) == divisor &&
             op.dominates((RemInt) r))
         {
            if (v == null) {
               v = new Vector();
            }

            v.add(r);
         }
      }

      if (v != null) {
         System.out.println("removable RemInts: " + v);
      }
   }

   private void visitRemInt(RemInt op) {
      SSAVariable dividend = (SSAVariable) op.getSource(0);
      SSAVariable divisor = (SSAVariable) op.getSource(1);
      Vector v = null;

      for (int i = 0, n = dividend.getReaderCount(); i < n; ++i) {
         Reader r = dividend.getReader(i);

         if (r instanceof DivInt &&
             r.getSource(0) == dividend && r.getSource(1) == divisor &&
             op.dominates((DivInt) r))
         {
            if (v == null) {
               v = new Vector();
            }

            v.add(r);
         }
      }

      if (v != null) {
         System.out.println("removable DivInts: " + v);
      }
   }
}
