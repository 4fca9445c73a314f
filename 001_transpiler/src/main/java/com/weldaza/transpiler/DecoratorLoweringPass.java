/*
 * Rewrites decorated classes into plain JavaScript by re-emitting each class inside an arrow
 * function that is invoked in place and applies decorator helpers, with legacy or standard
 * semantics chosen by the mode. transform re-parses the current rendering so that node ranges and
 * the sliced source come from the same text. It then hands that tree to an Engine and commits the
 * result only when the output parses in the output language. Engine.render copies source between
 * children and calls lower for classes that need work; lower and standard build before/after text
 * and a SourceEdits buffer. Flags set while rendering decide which helper templates finish
 * appends, so finish must run after render.
 */
package com.weldaza.transpiler;

import com.weldaza.transpiler.internal.emit.FunctionNames;
import com.weldaza.transpiler.internal.emit.JavaScriptPrinter;
import com.weldaza.transpiler.internal.js.JsNode;
import com.weldaza.transpiler.internal.js.JsProgram;
import com.weldaza.transpiler.internal.js.ScopeAnalysis;
import com.weldaza.transpiler.internal.js.StringLiterals;
import com.weldaza.transpiler.internal.lowering.SuperCallSites;
import com.weldaza.transpiler.internal.parser.ParsedNode;
import com.weldaza.transpiler.internal.parser.RecursiveDescentParser;
import com.weldaza.transpiler.internal.parser.SourceParser;
import com.weldaza.transpiler.syntax.SourceRange;
import com.weldaza.transpiler.syntax.SyntaxNode;
import com.weldaza.transpiler.syntax.Token;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Source-to-source pass that desugars legacy and standard decorators. */
public final class DecoratorLoweringPass implements TransformationPass {
  /**
   * Selects legacy or standard semantics; it is also given to the nested passes that lower
   * decorator expressions, so inner classes are lowered the same way.
   */
  private final DecoratorMode mode;

  /**
   * Defaults to standard decorators.
   */
  public DecoratorLoweringPass() {
    this(DecoratorMode.STANDARD);
  }

  public DecoratorLoweringPass(DecoratorMode mode) {
    this.mode = Objects.requireNonNull(mode);
  }

  void configure(TransformationContext context) {
    context.decoratorMode(mode);
  }

  @Override
  public void transform(TransformationContext context) {
    // A one-element array lets the lambda set the flag, since captured locals must be effectively
    // final; the callback returns true on every node, so the walk does not stop at the first
    // match.
    boolean[] seen = new boolean[1];
    context.program().walk(node -> {
      if (node.kind().equals("decorator")||node.kind().equals("accessorModifier")) seen[0] = true;
      return true;
    });
    // With no decorator or accessor modifier the program is left untouched, and no helpers are
    // appended.
    if (!seen[0]) return;
    // Rebuilding the tree from the current rendering keeps node ranges aligned with the string the
    // Engine slices.
    String source = context.render();
    var current = new RecursiveDescentParser().parse(context.sourceName(), source, context.inputLanguage());
    if (!current.successful()) { context.reportDiagnostics(current.diagnostics()); return; }
    // A separate context carries the reparsed source and program plus the caller's JSX pass and
    // options, so lowering diagnostics are gathered apart from the caller's and checked below.
    var phaseContext = new TransformationContext(context.sourceName(), source, current.program(), context.target());
    phaseContext.jsxPass(context.jsxPass());
    phaseContext.options(context.options());
    var engine = new Engine(phaseContext, mode);
    String lowered = engine.render(current.program(), List.of());
    // Any lowering diagnostic stops the pass: the diagnostics are forwarded and the caller's
    // context keeps its text.
    if (!phaseContext.diagnostics().isEmpty()) { context.reportDiagnostics(phaseContext.diagnostics()); return; }
    // finish runs only after render, because render sets the flags that select the helpers.
    lowered = engine.finish(lowered);
    // The lowered text is parsed again in the output language; on failure the diagnostics are
    // reported instead of rewriting the context.
    var parsedOutput = new RecursiveDescentParser().parse(context.sourceName(), lowered,
      context.outputLanguage());
    if (!parsedOutput.successful()) context.reportDiagnostics(parsedOutput.diagnostics());
    else context.rewrite(lowered);
  }

  /**
   * Per-member record filled by member(). name, array, initializers and extras stay null until a
   * member is chosen for lowering, and the legacy code tests name while standard tests array to
   * decide what to emit.
   */
  private static final class Member {
    SyntaxNode node;
    final List<SyntaxNode> decorators = new ArrayList<>();
    /**
     * initializer is set only for fields, to the last child that is not the key, a decorator or an
     * accessor modifier.
     */
    SyntaxNode key, initializer, parameters;
    /**
     * kind is field, method, getter or setter; standard mode passes it quoted to the helper,
     * legacy mode turns it into 1 for fields and 2 otherwise.
     */
    String name, kind, array, initializers, extras;
    boolean isStatic;
  }

  /**
   * Holds one rendering of one program: the parent map, the helper names reserved for it and the
   * flags that record which helpers the output needs.
   */
  private static final class Engine {
    final TransformationContext context;
    final DecoratorMode mode;
    final ScopeAnalysis names;
    final String keyHelper;
    final String decorate;
    final String parameter;
    final String run;
    /**
     * used is set by any class lowering, keys by a decorated computed member name, parameters by
     * any parameter decorator; finish reads all three.
     */
    boolean used;
    boolean keys;
    boolean parameters;
    /**
     * Child-to-parent links keyed by identity, filled once in the constructor and read by
     * inferredName to look outward from a class.
     */
    final Map<SyntaxNode,SyntaxNode> parents=new IdentityHashMap<>();

    /**
     * The four helper names are obtained once from ScopeAnalysis.fresh, so every lowered class in
     * the program calls the same helpers.
     */
    Engine(TransformationContext context, DecoratorMode mode){this.context=context;this.mode=mode;context.program().walk(n->{for(SyntaxNode c:n.children())parents.put(c,n);return true;});names=new ScopeAnalysis(new JsProgram(context.sourceName(),context.source(),JsNode.from(context.program()),context.tokens()));keyHelper=names.fresh("decoratorKey");decorate=names.fresh("decorate");parameter=names.fresh("parameterDecorator");run=names.fresh("runInitializers");}
    String text(SyntaxNode n){return context.slice(n);}    
    String attribute(SyntaxNode n,String name){return n instanceof ParsedNode p?p.attribute(name):"";}
    List<SyntaxNode> decorators(SyntaxNode n){List<SyntaxNode> out=new ArrayList<>();for(SyntaxNode c:n.children())if(c.kind().equals("decorator"))out.add(c);return out;}
    SyntaxNode child(SyntaxNode n,String kind){for(SyntaxNode c:n.children())if(c.kind().equals(kind))return c;return null;}
    SyntaxNode classIdentifier(SyntaxNode n){for(SyntaxNode c:n.children())if(!attribute(c,"bindingName").isEmpty())return c;return null;}
    /**
     * Finds the name an anonymous class takes from its context. It skips enclosing parentheses and
     * decorated-declaration wrappers, gives "default" under an export whose text contains default,
     * gives the identifier text when it reaches a variable declaration or assignment whose first
     * child is an identifier, and gives "" otherwise. Example: a class in parentheses whose chain
     * reaches a declaration with first child Foo yields "Foo".
     */
    String inferredName(SyntaxNode n){SyntaxNode p=parents.get(n);while(p!=null&&(p.kind().equals("parenthesizedExpression")||p.kind().equals("decoratedDeclaration")))p=parents.get(p);if(p==null)return "";if(p.kind().equals("exportDeclaration")&&text(p).contains("default"))return "default";if(!(p.kind().equals("variableDeclaration")||p.kind().equals("assignmentExpression"))||!p.children().get(0).kind().equals("identifier"))return "";return text(p.children().get(0));}
    boolean isClass(SyntaxNode n){return n.kind().equals("classDeclaration")||n.kind().equals("classExpression");}

    /**
     * A decorated declaration appends its decorators to outer and renders its last child with
     * them, so stacked decorators reach lower in source order. A default-exported class needing
     * lowering becomes an expression; if it is named A the output is `let A = <expression>; export
     * { A as default };`. A decorator reached anywhere else is reported and dropped.
     */
    String render(SyntaxNode node,List<SyntaxNode> outer){if(node.kind().equals("decoratedDeclaration")){List<SyntaxNode> all=new ArrayList<>(outer);all.addAll(decorators(node));return render(node.children().get(node.children().size()-1),all);}if(node.kind().equals("exportDeclaration")){SyntaxNode declaration=null;for(SyntaxNode c:node.children())if(isClass(c)||c.kind().equals("decoratedDeclaration"))declaration=c;if(declaration!=null){String prefix=context.source().substring(node.range().start(),declaration.range().start());boolean isDefault=prefix.contains("default");if(isClass(declaration)&&isDefault&&needsLowering(declaration,outer)){SyntaxNode id=classIdentifier(declaration);String expression=lower(declaration,outer,true);return id==null?"export default "+expression+";":"let "+text(id)+" = "+expression+"; export { "+text(id)+" as default };";}return prefix+render(declaration,outer);}}if(isClass(node)&&needsLowering(node,outer))return lower(node,outer,node.kind().equals("classExpression"));if(node.kind().equals("decorator")){context.unsupported(node,"Decorators are only valid on classes and their members or legacy parameters.");return "";}
      // Generic path: text between children is copied as written and each child is rendered with
      // an empty outer list, so outer decorators are not inherited by descendants.
      StringBuilder out=new StringBuilder();int cursor=node.range().start();for(SyntaxNode child:node.children()){out.append(context.source(),cursor,child.range().start()).append(render(child,List.of()));cursor=child.range().end();}return out.append(context.source(),cursor,node.range().end()).toString();}

    /**
     * True when decorators come from outside, the class has its own, or any member has decorators,
     * an accessor modifier or a decorated parameter; otherwise the class is copied by the generic
     * path.
     */
    boolean needsLowering(SyntaxNode node,List<SyntaxNode> outer){if(!outer.isEmpty()||!decorators(node).isEmpty())return true;for(SyntaxNode member:node.children())if(!decorators(member).isEmpty()||child(member,"accessorModifier")!=null){return true;}else{SyntaxNode parms=child(member,"parameters");if(parms!=null)for(SyntaxNode p:parms.children())if(!decorators(p).isEmpty())return true;}
    return false;}

    /**
     * The key is looked up as property name, then computed name, then private identifier. A method
     * with accessor attribute "get" becomes "getter", one with no accessor attribute becomes
     * "method", and any property declaration becomes "field". A decorated private member is
     * reported but still returned.
     */
    Member member(SyntaxNode node){Member m=new Member();m.node=node;m.decorators.addAll(decorators(node));m.key=child(node,"propertyName");if(m.key==null)m.key=child(node,"computedName");if(m.key==null)m.key=child(node,"privateIdentifier");if(m.key!=null&&m.key.kind().equals("privateIdentifier")&&!m.decorators.isEmpty())context.unsupported(node,"Decorators on private members are not yet supported");m.isStatic=attribute(node,"static").equals("true");m.parameters=child(node,"parameters");m.kind=node.kind().equals("propertyDeclaration")?"field":attribute(node,"accessor");if(m.kind.isEmpty())m.kind="method";if(m.kind.equals("get"))m.kind="getter";if(m.kind.equals("set"))m.kind="setter";if(node.kind().equals("propertyDeclaration"))for(SyntaxNode c:node.children())if(c!=m.key&&!c.kind().equals("decorator")&&!c.kind().equals("accessorModifier"))m.initializer=c;return m;}
    /**
     * The decorator's expression is wrapped as `(expr);` and run through a nested transpiler with
     * type erasure, enum lowering and this pass, so classes inside decorator arguments are lowered
     * as well.
     */
    String expression(SyntaxNode decorator){String original=text(decorator.children().get(0));var result=new TypeScriptTranspiler(context.nestedOptions(),Arrays.<TransformationPass>asList(context.jsxPass(),new TypeErasurePass(),new EnumLoweringPass(),new DecoratorLoweringPass(mode))).transpile(context.sourceName(),"("+original+");");
      // A failed nested run reports its first diagnostic and yields `void 0`. When the output
      // parses as several top-level statements they follow a return inside an arrow function
      // invoked in place; otherwise the last character, the semicolon, is cut, so `(foo(1));`
      // becomes `(foo(1))`.
      if(!result.successful()){context.unsupported(decorator,"Invalid decorator expression: " + result.diagnostics().get(0).message());return "void 0";}String javaScript=result.javaScript().trim();var parsed=new RecursiveDescentParser().parse(context.sourceName(),javaScript,context.outputLanguage());if(parsed.successful()&&parsed.program().children().size()>1)return "(() => { return " + javaScript + "\n})()";return javaScript.substring(0,javaScript.length()-1);}    
    /**
     * Builds an array literal with the given decorators first, then one call of the parameter
     * helper per parameter decorator with its zero-based index: d on the second parameter adds
     * `P(1, d)`, P being the fresh helper name. Standard mode reports each parameter decorator.
     * With no decorators the result is "[]", which legacy lowering checks to skip the class-level
     * call.
     */
    String array(List<SyntaxNode> decorators,SyntaxNode parms){List<String> values=new ArrayList<>();for(SyntaxNode d:decorators)values.add(expression(d));if(parms!=null){int i=0;for(SyntaxNode p:parms.children()){for(SyntaxNode d:decorators(p)){if(mode==DecoratorMode.STANDARD)context.unsupported(d,"Parameter decorators require DecoratorMode.LEGACY.");parameters=true;values.add(parameter+"("+i+", "+expression(d)+")");}i++;}}return "["+String.join(", ",values)+"]";}      

    /**
     * Direct eval or with in the program makes the class be reported and returned as written,
     * since wrapping it in a function would change what those scopes see. Decorated constructors
     * and auto-accessors are reported; the last constructor found is the one used.
     */
    String lower(SyntaxNode node,List<SyntaxNode> outer,boolean expression){used=true;if(names.dynamic()){context.unsupported(node,"Decorator lowering cannot preserve direct eval/with scope visibility.");return text(node);}List<SyntaxNode> classDecorators=new ArrayList<>(outer);classDecorators.addAll(decorators(node));List<Member> members=new ArrayList<>();SyntaxNode ctor=null;for(SyntaxNode c:node.children()){if(c.kind().equals("constructorDeclaration"))ctor=c;if(c.kind().equals("propertyDeclaration")||c.kind().equals("methodDeclaration"))members.add(member(c));if(child(c,"accessorModifier")!=null)context.unsupported(c,"Auto-accessor declarations are not yet supported; decorate an explicit getter/setter or field.");}if(ctor!=null&&!decorators(ctor).isEmpty())context.unsupported(ctor,"Decorate the class, not its constructor declaration.");
      // The class's own decorators are deleted, and non-member children such as an extends clause
      // are replaced only if rendering changed them. classArray also carries constructor parameter
      // decorators, so legacy mode applies them through the class-level call. open is the offset
      // just past the body's opening brace.
      String name=classIdentifier(node)==null?"":text(classIdentifier(node));String display=name.isEmpty()?inferredName(node):name;String original=names.fresh("decoratedClass");String classArray=array(classDecorators,ctor==null?null:child(ctor,"parameters"));SourceEdits edits=new SourceEdits(context.source());for(SyntaxNode d:decorators(node))edits.replace(d.range(),"");for(SyntaxNode c:node.children())if(!c.kind().equals("decorator")&&!(c.kind().equals("propertyDeclaration")||c.kind().equals("methodDeclaration")||c.kind().equals("constructorDeclaration"))){String rendered=render(c,List.of());if(!rendered.equals(text(c)))edits.replace(c.range(),rendered);}int open=classOpen(node);StringBuilder before=new StringBuilder(),after=new StringBuilder();
      // Legacy: the class name is declared before the class and set both in a leading static
      // block, so static code sees it, and after decoration, when it takes the decorated value.
      // Member decorators run after the class exists, instance members before static ones; class
      // decorators run last and may replace the class. A decorated computed key is stored through
      // the key helper so decorate receives the same key.
      if(mode==DecoratorMode.LEGACY){if(!name.isEmpty()){before.append("let ").append(name).append(";\n");edits.replace(classIdentifier(node).range(),"");}edits.replace(SourceRange.at(open),"\nstatic { "+(name.isEmpty()?"":name+" = this; ")+(context.options().functionNames()==FunctionNameMode.BEST_EFFORT?FunctionNames.inferredStatement("this",JavaScriptPrinter.quote(display),context.options().functionNames()):"if (typeof Object.getOwnPropertyDescriptor(this, 'name').value === 'string') Object.defineProperty(this, 'name', {value:"+JavaScriptPrinter.quote(display)+", configurable:true});")+" }\n");for(Member m:members){boolean memberDecorator=!m.decorators.isEmpty()||hasParameterDecorators(m.parameters);String key=null;if(memberDecorator){m.name=memberName(m,before);if(m.key.kind().equals("computedName"))key="["+m.name+" = "+keyHelper+"("+render(m.key.children().get(0),List.of())+")]";}edits.replace(m.node.range(),renderMember(m,key,null));}for(boolean isStatic:new boolean[]{false,true})for(Member m:members)if(m.name!=null&&m.isStatic==isStatic)after.append(decorate).append('(').append(array(m.decorators,m.parameters)).append(", ").append(original).append(isStatic?"":".prototype").append(", ").append(m.name).append(", ").append(m.kind.equals("field")?1:2).append(");\n");if(!classArray.equals("[]"))after.append(original).append(" = ").append(decorate).append('(').append(classArray).append(", ").append(original).append(", void 0, 0);\n");if(!name.isEmpty())after.append(name).append(" = ").append(original).append(";\n");if(ctor!=null)edits.replace(ctor.range(),renderConstructor(ctor,null));}
      else standard(node,members,ctor,edits,before,after,original,classArray,name,display,open);
      // Each lowered class becomes `(() => { before; let original = class {...}; after; return
      // original; })()`; a declaration is emitted as `let name = ...;` so the class name stays
      // bound.
      String classText=edits.render(node.range());String result="(() => {\n"+before+"let "+original+" = "+classText+";\n"+after+"return "+original+";\n})()";return expression?result:"let "+name+" = "+result+";";}
    boolean hasParameterDecorators(SyntaxNode parms){if(parms==null)return false;for(SyntaxNode p:parms.children())if(!decorators(p).isEmpty())return true;return false;}
    /**
     * Searches from the end of the last header child before the first member, so braces inside an
     * extends expression are skipped, and returns the end offset of the first `{` token in the
     * class. Throws if there is none.
     */
    int classOpen(SyntaxNode node){int header=node.range().start();for(SyntaxNode c:node.children()){if(c.kind().equals("propertyDeclaration")||c.kind().equals("methodDeclaration")||c.kind().equals("constructorDeclaration")||c.kind().equals("staticBlock"))break;header=c.range().end();}for(Token t:context.tokens())if(t.range().start()>=header&&t.range().end()<=node.range().end()&&t.text().equals("{"))return t.range().end();throw new IllegalStateException("Missing class body");}
    /**
     * A computed key gets a fresh variable declared in before and sets keys. Quoted keys are
     * decoded and re-quoted. A key starting with a digit or '.' is wrapped, so 1e3 becomes
     * String(1e3), which evaluates to "1000", the key JavaScript derives. Other keys are decoded
     * by ScopeAnalysis and quoted.
     */
    String memberName(Member m,StringBuilder before){if(m.key.kind().equals("computedName")){keys=true;String name=names.fresh("decoratorName");before.append("let ").append(name).append(";\n");return name;}String text=text(m.key);if(text.startsWith("'")||text.startsWith("\""))return JavaScriptPrinter.quote(StringLiterals.decode(text));if(Character.isDigit(text.charAt(0))||text.charAt(0)=='.')return "String("+text+")";return JavaScriptPrinter.quote(ScopeAnalysis.decode(text));}
    /**
     * Rebuilds the member from its children, dropping decorators, substituting the given key or
     * initializer and passing parameters through renderParameters. When a field without an
     * initializer receives one, ` = value` goes after the last child and a semicolon is added if
     * the remaining text lacks one: `x` becomes `x = value;`.
     */
    String renderMember(Member m,String key,String initializer){StringBuilder out=new StringBuilder();int cursor=m.node.range().start();for(SyntaxNode c:m.node.children()){out.append(context.source(),cursor,c.range().start());if(!c.kind().equals("decorator")){if(c==m.key&&key!=null)out.append(key);else if(c==m.initializer&&initializer!=null)out.append(initializer);else if(c.kind().equals("parameters"))out.append(renderParameters(c));else out.append(render(c,List.of()));}cursor=c.range().end();}String ending=context.source().substring(cursor,m.node.range().end());if(initializer!=null&&m.initializer==null){out.append(" = ").append(initializer);if(!ending.contains(";"))ending+=";";}return out.append(ending).toString();}
    /**
     * Removes each parameter's decorators and re-renders the other parts of the parameter, keeping
     * the text between parameters as written.
     */
    String renderParameters(SyntaxNode parameters){SourceEdits edits=new SourceEdits(context.source());for(SyntaxNode p:parameters.children())for(SyntaxNode c:p.children()){if(c.kind().equals("decorator"))edits.replace(c.range(),"");else{String rendered=render(c,List.of());if(!rendered.equals(text(c)))edits.replace(c.range(),rendered);}}return edits.render(parameters.range());}    
    /**
     * Without extra initializers only parameter decorators are removed and the body is rendered.
     * In a base class the initializers go after any leading string-literal directives such as "use
     * strict", or just after the opening brace. In a derived class `this` is usable only after
     * super(), so each collected super call becomes `(super(...), initializers, this)`, with
     * trailing semicolons stripped; nested classes are rendered separately and not searched for
     * super calls.
     */
    String renderConstructor(SyntaxNode ctor,String extraInitializers){SourceEdits edits=new SourceEdits(context.source());SyntaxNode body=child(ctor,"functionBody"),parameters=child(ctor,"parameters");edits.replace(parameters.range(),renderParameters(parameters));String bodyText=render(body,List.of());if(extraInitializers!=null&&!extraInitializers.isEmpty()){if(!attribute(ctor,"derived").equals("true")){int insert=body.range().start()+1;for(SyntaxNode statement:body.children())if(statement.kind().equals("expressionStatement")&&child(statement,"stringLiteral")!=null){insert=statement.range().end();}else break;for(SyntaxNode statement:body.children())edits.replace(statement.range(),render(statement,List.of()));edits.replace(SourceRange.at(insert),extraInitializers);}else{List<SyntaxNode> supers=SuperCallSites.collect(body,SyntaxNode::kind,SyntaxNode::children);body.walk(n->{if(n!=body&&(isClass(n)||n.kind().equals("decoratedDeclaration"))){edits.replace(n.range(),render(n,List.of()));return false;}if(supers.contains(n)){edits.replace(SourceRange.at(n.range().start()),"(");edits.replace(SourceRange.at(n.range().end()),", "+extraInitializers.replaceAll(";\\s*$","")+", this)");}return true;});}return edits.render(ctor.range());}edits.replace(body.range(),bodyText);return edits.render(ctor.range());}

    /**
     * Standard lowering: declarations go into before, a static block at the start of the body
     * applies member and class decorators, member keys and field values are rewritten to feed the
     * helper lists, and after swaps in the replacement class and runs the class extra
     * initializers.
     */
    void standard(SyntaxNode node,List<Member> members,SyntaxNode ctor,SourceEdits edits,StringBuilder before,StringBuilder after,String original,String classArray,String name,String display,int open){
      // instance and staticFields collect extra initializers from method and accessor decorators,
      // classExtras those from class decorators, and replacement holds the class returned by the
      // class-level decorate call.
      String instance=names.fresh("instanceInitializers"),staticFields=names.fresh("staticInitializers"),classExtras=names.fresh("classInitializers"),classArrayName=names.fresh("classDecorators"),replacement=names.fresh("classReplacement"),metadata=names.fresh("metadata");
      before.append("let ").append(classArrayName).append(" = ").append(classArray).append(", ").append(replacement).append(", ").append(metadata).append(", ").append(instance).append(" = [], ").append(staticFields).append(" = [], ").append(classExtras).append(" = [];\n");
      // Parameter decorators go through array only to be reported, and its result is discarded.
      // Each decorated member gets its own decorator array variable plus lists for its field
      // initializers and its extra initializers.
      List<Member> decorated=new ArrayList<>();for(Member m:members){if(hasParameterDecorators(m.parameters)){array(List.of(),m.parameters);}if(m.decorators.isEmpty())continue;decorated.add(m);m.name=memberName(m,before);m.array=names.fresh("memberDecorators");m.initializers=names.fresh("fieldInitializers");m.extras=names.fresh("fieldExtras");before.append("let ").append(m.array).append(", ").append(m.initializers).append(" = [], ").append(m.extras).append(" = [];\n");}
      if(!name.isEmpty()){before.append("let ").append(name).append(";\n");edits.replace(classIdentifier(node).range(),"");}
      StringBuilder staticBlock=new StringBuilder("\nstatic {\n");if(context.options().functionNames()==FunctionNameMode.BEST_EFFORT)staticBlock.append(FunctionNames.inferredStatement("this",JavaScriptPrinter.quote(display),context.options().functionNames()));else staticBlock.append("if (typeof Object.getOwnPropertyDescriptor(this, 'name').value === 'string') Object.defineProperty(this, 'name', {value:").append(JavaScriptPrinter.quote(display)).append(", configurable:true});\n");
      // In a derived class the metadata object inherits from the parent's Symbol.metadata; without
      // Symbol.metadata it is undefined. The sort weights 0 to 3 order static methods and
      // accessors first, then instance ones, then static and instance fields, keeping source order
      // inside each group. Methods and accessors add extra initializers to the shared static or
      // instance list; fields use their own.
      staticBlock.append(metadata).append(" = typeof Symbol === 'function' && Symbol.metadata ? Object.create(")
        .append(attribute(node,"derived").equals("true")?"Object.getPrototypeOf(this)[Symbol.metadata] || null":"null")
        .append(") : void 0;\n");decorated.sort(Comparator.comparingInt(m->(m.kind.equals("field")?2:0)+(m.isStatic?0:1)));for(Member m:decorated)staticBlock.append(decorate).append('(').append(m.array).append(", this").append(m.isStatic?"":".prototype").append(", ").append(m.name).append(", ").append(JavaScriptPrinter.quote(m.kind)).append(", ").append(m.isStatic).append(", ").append(m.initializers).append(", ").append(m.kind.equals("field")?m.extras:(m.isStatic?staticFields:instance)).append(", ").append(metadata).append(");\n");
      // The class-level call may return a replacement; the class name is set to it before metadata
      // is attached, then static extras run. Keys become `[(array = [...], key)]`, so decorators
      // evaluate in member order. An instance field first runs the pending extras: the shared list
      // for the first field, the previous field's if it was decorated. Example: decorated a then
      // plain b gives b `(run(this, aExtras), value)`, leaving the constructor nothing. Leftovers
      // go to the constructor, which is synthesized if missing and forwards arguments to super in
      // a derived class.
      staticBlock.append(replacement).append(" = ").append(decorate).append('(').append(classArrayName).append(", this, ").append(JavaScriptPrinter.quote(display)).append(", 'class', false, [], ").append(classExtras).append(", ").append(metadata).append(");\n").append("if (").append(metadata).append(") Object.defineProperty(").append(replacement).append(", Symbol.metadata, {configurable:true, enumerable:true, writable:true, value:").append(metadata).append("});\n").append(run).append("(this, ").append(staticFields).append(");\n}\n");if(!name.isEmpty()){int at=staticBlock.indexOf("if ("+metadata+")");staticBlock.insert(at,name+" = "+replacement+";\n");}edits.replace(SourceRange.at(open),staticBlock.toString());String previousInstance=instance;for(Member m:members){String key=null;if(m.array!=null){String keyExpression=m.key.kind().equals("computedName")?m.name+" = "+keyHelper+"("+render(m.key.children().get(0),List.of())+")":m.name;key="[("+m.array+" = "+array(m.decorators,null)+", "+keyExpression+")]";}String initializer=null;if(m.kind.equals("field")){String value=m.initializer==null?"void 0":render(m.initializer,List.of());if(m.array!=null)value=run+"(this, "+m.initializers+", "+value+")";if(!m.isStatic&&previousInstance!=null)value="("+run+"(this, "+previousInstance+"), "+value+")";initializer=value;if(!m.isStatic)previousInstance=m.array==null?null:m.extras;}String rendered=renderMember(m,key,initializer);if(m.isStatic&&m.kind.equals("field")&&m.array!=null)rendered+="\nstatic { "+run+"(this, "+m.extras+"); }\n";edits.replace(m.node.range(),rendered);}String extra=previousInstance==null?"":run+"(this, "+previousInstance+");";if(ctor!=null)edits.replace(ctor.range(),renderConstructor(ctor,extra));else if(!extra.isEmpty()){boolean derived=attribute(node,"derived").equals("true");String args=names.fresh("constructorArgs");edits.replace(SourceRange.at(node.range().end()-1),derived?"\nconstructor(..."+args+") { super(..."+args+"); "+extra+" }\n":"\nconstructor() { "+extra+" }\n");}after.append(original).append(" = ").append(replacement).append(";\n").append(run).append('(').append(original).append(", ").append(classExtras).append(");\n");
    }

    /**
     * A program in which lower never ran is returned unchanged. Otherwise each template's
     * placeholder word is replaced by its fresh name: the key helper only when a decorated
     * computed key was seen, legacy or standard helpers by mode (standard also adds the run
     * helper), and the parameter helper only when a parameter decorator was seen.
     */
    String finish(String source){if(!used)return source;String helper=(keys?DecoratorHelpers.KEY.replace("KEY",keyHelper):"")+(mode==DecoratorMode.LEGACY?DecoratorHelpers.LEGACY.replace("LEGACY",decorate):DecoratorHelpers.STANDARD.replace("STANDARD",decorate)+DecoratorHelpers.RUN.replace("RUN",run))+(parameters?DecoratorHelpers.PARAM.replace("PARAM",parameter):"");return source+"\n"+helper;}
  }
}
