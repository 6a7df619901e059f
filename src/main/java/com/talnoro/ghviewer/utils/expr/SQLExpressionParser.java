/*
 * Rewrites an arithmetic expression string as an SQL CASE that yields null when any divisor is
 * zero. The text is parsed with the graphbuilder ExpressionTree, and X_checkExpression walks the
 * tree recursively, appending a "<divisor> = 0 or " test to one shared StringBuffer for each
 * divisor. parseSQLExpression then trims the trailing " or " and wraps the tree's text in the
 * CASE.
 */
package com.talnoro.ghviewer.utils.expr;

import com.graphbuilder.math.DivNode;
import com.graphbuilder.math.Expression;
import com.graphbuilder.math.ExpressionTree;
import com.graphbuilder.math.FuncNode;
import com.graphbuilder.math.OpNode;
import com.graphbuilder.math.ValNode;
import com.graphbuilder.math.VarNode;

public class SQLExpressionParser {
    
    // this method catches divide by zero problems in an expression
    public static String parseSQLExpression(String expr){
        StringBuffer result=new StringBuffer();
        Expression tree = ExpressionTree.parse(expr);
        X_checkExpression(tree,false,result);
        // An empty buffer means no divisor needs a test, so the input is returned unchanged.
        if(result.length()==0)return expr;
        // modify to :
        // case when expr then null else expr end
        result=result.delete(result.length()-4,result.length());
        result=new StringBuffer("case when ").append(result.toString()).append(" then null else ")
                .append(tree).append(" end");
        
        return result.toString();
    }

    // check the expression for divide by zero problems
    private static void X_checkExpression(Expression tree, boolean isDivisorExpr, StringBuffer result) {
        if(tree instanceof ValNode){
            ValNode val=(ValNode)tree;
            // Constant divisors add a test only when they equal zero.
            if(isDivisorExpr && val.getValue()==0)
                result.append(val.getValue()).append(" = 0 or ");
        }else if(tree instanceof VarNode){
            VarNode var=(VarNode)tree;
            if(isDivisorExpr)
                result.append(var.getName()).append(" = 0 or ");
        }else{
            // A compound divisor is tested as a whole by its string form, and its children are
            // still searched for nested divisions.
            if(isDivisorExpr) result.append(tree).append(" = 0 or ");
            if(tree instanceof DivNode){
                DivNode div=(DivNode)tree;
                Expression lExpr=div.getLeftChild();
                X_checkExpression(lExpr,false,result);
                Expression rExpr=div.getRightChild();
                // Only a division's right child is flagged. Every deeper call passes false, so in
                // a/(b+c) only "b+c" is tested.
                X_checkExpression(rExpr,true,result);
            }else if(tree instanceof OpNode){
                OpNode op=(OpNode)tree;
                Expression lExpr=op.getLeftChild();
                X_checkExpression(lExpr,false,result);
                Expression rExpr=op.getRightChild();
                X_checkExpression(rExpr,false,result);
            }else if(tree instanceof FuncNode){
                FuncNode fn=(FuncNode)tree;
                for(int i=0;i<fn.numChildren();i++){
                    Expression cExpr=fn.child(i);
                    X_checkExpression(cExpr,false,result);
                }
            }
        }
    }

}
