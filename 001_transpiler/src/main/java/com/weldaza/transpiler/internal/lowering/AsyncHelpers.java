/*
 * Collects the JavaScript support functions that lowered async code calls, giving each one a name
 * only when first requested and later emitting the source of just those. use() records a fresh
 * name for a helper kind and also records the kinds that helper's source calls. definitions() then
 * writes every recorded helper in enum order, swapping its @KIND@ placeholders for the recorded
 * names. Since definitions() only emits what has been recorded so far, it belongs after the last
 * use() call.
 */
package com.weldaza.transpiler.internal.lowering;

import com.weldaza.transpiler.internal.js.ScopeAnalysis;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/** Shared support functions emitted on demand for lowered async code. */
final class AsyncHelpers {
  /**
   * Supplies the fresh identifiers that use() assigns to helpers.
   */
  private final ScopeAnalysis scopes;

  /**
   * Declaration order is the order definitions() emits helpers in. Each constant's lowercased
   * name, such as "iterator", is the base passed to scopes.fresh.
   */
  enum Kind {
    CHECK,
    KEY,
    ITERATOR,
    RUN,
    GENERATOR
  }

  /**
   * A key is present only for helpers that have been requested. EnumMap iterates in enum order,
   * and definitions() relies on that order.
   */
  private final Map<Kind, String> names = new EnumMap<>(Kind.class);

  AsyncHelpers(ScopeAnalysis scopes) {
    this.scopes = scopes;
  }

  /**
   * Pulls in dependencies before naming the requested kind, because the emitted source of ITERATOR
   * calls CHECK and KEY, and GENERATOR calls CHECK and ITERATOR. For example, a first
   * use(GENERATOR) on an empty map records CHECK, KEY, ITERATOR and GENERATOR, which is four
   * entries. RUN needs nothing else.
   */
  String use(Kind kind) {
    if (kind == Kind.ITERATOR) {
      use(Kind.CHECK);
      use(Kind.KEY);
    }
    if (kind == Kind.GENERATOR) {
      use(Kind.CHECK);
      use(Kind.ITERATOR);
    }
    // computeIfAbsent asks for a fresh name only once per kind, so repeated calls return the same
    // identifier.
    return names.computeIfAbsent(kind, k -> scopes.fresh(k.name().toLowerCase(Locale.ROOT)));
  }

  String definitions() {
    var out = new StringBuilder();
    for (var kind : Kind.values()) {
      if (names.containsKey(kind)) {
        // The text still holds @KIND@ placeholders at this point; the loop below resolves them.
        String definition =
            switch (kind) {
              // Object(value)!==value is true only for primitives, so non-object iterator results
              // throw. Returning the value lets callers wrap an expression in the check inline.
              case CHECK ->
                  "function @CHECK@(value){\n"
                      + "  if(Object(value)!==value)"
                      + "throw new TypeError('Iterator result is not an object');\n"
                      + "  return value;\n}\n";
              // Falls back to a cached Symbol when the host lacks Symbol.asyncIterator.
              case KEY ->
                  "function @KEY@(){return Symbol.asyncIterator||"
                      + "(@KEY@.value||(@KEY@.value=Symbol('asyncIterator')));}\n";
              // The returned record's call(kind,args) yields {missing:true} when an async iterator
              // lacks that method, otherwise {result:promise}. For a sync iterator, a thrown error
              // becomes a rejected promise. A rejected value from a not-done result closes the
              // iterator, except during return. A missing sync throw closes the iterator and then
              // reports a TypeError. close() returns undefined only for an async iterator without
              // return; otherwise it returns a one-element array holding a promise.
              case ITERATOR ->
                  // Wraps an async iterable, or a sync one as fallback; sync results are
                  // checked and turned into promises.
                  """
                  function @ITERATOR@(value){
                    var method=value[@KEY@()],sync=method==null;
                    if(sync)method=value[Symbol.iterator];
                    var iterator=@CHECK@(Reflect.apply(method,value,[])),next=iterator.next;
                    function call(kind,args){
                      function invoke(){
                        var fn=kind==='next'?next:iterator[kind];
                        if(fn==null&&kind!=='next'){
                          if(!sync)return {missing:true};
                          if(kind==='return')return {result:Promise.resolve({value:args[0],done:true})};
                          var close=iterator.return;
                          if(close!=null)@CHECK@(Reflect.apply(close,iterator,[]));
                          throw new TypeError('Delegate has no throw');
                        }
                        var result=Reflect.apply(fn,iterator,args);
                        if(!sync)return {result:result};
                        @CHECK@(result);
                        var done=!!result.done,item=result.value;
                        return {result:Promise.resolve(item).then(function(v){return {value:v,done:done};},function(error){
                          if(!done&&kind!=='return'){try{var close=iterator.return;if(close!=null)@CHECK@(Reflect.apply(close,iterator,[]));}catch(ignored){}}
                          throw error;
                        })};
                      }
                      if(!sync)return invoke();
                      try{return invoke();}catch(error){return {result:Promise.reject(error)};}
                    }
                    return {iterator:iterator,sync:sync,call:call,
                      next:function(){var result=call('next',[]);if(result.missing)throw new TypeError('Iterator has no next');return result.result;},
                      close:function(){var result=call('return',[]);return result.missing?(sync?[Promise.resolve({value:void 0,done:true})]:void 0):[result.result];}
                    };
                  }
                  """;
              // The factory runs inside the promise executor, so its errors reject instead of
              // escaping. Each yielded value is awaited; a rejection is thrown back into the
              // generator with resume('throw'), and step.done resolves with the generator's return
              // value.
              case RUN ->
                  // Drives a generator whose yielded values are awaited, settling a
                  // promise with its final result.
                  """
                  function @RUN@(factory){
                    return new Promise(function(resolve,reject){
                      var iterator;
                      function resume(kind,value){
                        var step;
                        try{step=iterator[kind](value);}catch(error){reject(error);return;}
                        if(step.done){resolve(step.value);return;}
                        Promise.resolve(step.value).then(function(value){resume('next',value);},function(error){resume('throw',error);});
                      }
                      try{iterator=factory();}catch(error){reject(error);return;}
                      resume('next');
                    });
                  }
                  """;
              // The busy flag keeps a single request in flight. The draining flag stops finish()
              // from re-entering drain() recursively, so the outer while loop picks up the next
              // queued request instead. A throw or return sent before the first next marks the
              // generator completed without running it. Return values are awaited before dispatch.
              // While a delegate is set, dispatch forwards requests to it instead of resuming the
              // generator. enqueue rejects calls whose receiver is not the returned object.
              case GENERATOR ->
                  // Queues next/throw/return requests and steps the underlying generator
                  // one request at a time. Yielded tokens are [0, awaited value],
                  // [1, yielded value] or [other, iterable to delegate to].
                  """
                  function @GENERATOR@(iterator){
                    var queue=[],busy=false,draining=false,started=false,completed=false,delegate;
                    function finish(ok,value,done){
                      var request=queue.shift();
                      if(ok)request.resolve({value:value,done:done});else request.reject(value);
                      busy=false;drain();
                    }
                    function fail(error){completed=true;delegate=void 0;finish(false,error);}
                    function resume(kind,value){
                      var step;
                      try{started=true;step=iterator[kind](value);}catch(error){fail(error);return;}
                      if(step.done){completed=true;finish(true,step.value,true);return;}
                      var token=step.value;
                      if(token[0]===0){Promise.resolve(token[1]).then(function(v){resume('next',v);},function(e){resume('throw',e);});return;}
                      if(token[0]===1){finish(true,token[1],false);return;}
                      try{delegate=@ITERATOR@(token[1]);}catch(error){resume('throw',error);return;}
                      delegated('next',void 0);
                    }
                    function delegated(kind,value){
                      var call;
                      try{call=delegate.call(kind,[value]);}catch(error){delegate=void 0;resume('throw',error);return;}
                      if(call.missing){
                        if(kind==='return'){delegate=void 0;resume('return',value);return;}
                        if(kind==='throw'){
                          var closing;
                          try{closing=delegate.close();}catch(error){delegate=void 0;resume('throw',error);return;}
                          delegate=void 0;
                          if(closing!==void 0){Promise.resolve(closing[0]).then(function(result){try{@CHECK@(result);}catch(error){resume('throw',error);return;}resume('throw',new TypeError('Delegate has no throw'));},function(error){resume('throw',error);});return;}
                        }
                        delegate=void 0;resume('throw',new TypeError('Delegate has no method'));return;
                      }
                      Promise.resolve(call.result).then(function(result){
                        var done,item;
                        try{@CHECK@(result);done=!!result.done;item=result.value;}catch(error){delegate=void 0;resume('throw',error);return;}
                        if(done){
                          delegate=void 0;
                          if(kind==='return')resume('return',item);
                          else resume('next',item);
                        }else finish(true,item,false);
                      },function(error){delegate=void 0;resume('throw',error);});
                    }
                    function dispatch(kind,value){if(delegate)delegated(kind,value);else resume(kind,value);}
                    function drain(){
                      if(busy||draining)return;
                      draining=true;
                      try{while(!busy&&queue.length)start();}finally{draining=false;}
                    }
                    function start(){
                      busy=true;var request=queue[0],kind=request.kind,value=request.value;
                      if(!started&&kind!=='next')completed=true;
                      if(completed){
                        if(kind==='throw'){finish(false,value);return;}
                        if(kind==='return'){Promise.resolve(value).then(function(v){finish(true,v,true);},function(e){finish(false,e);});return;}
                        finish(true,void 0,true);return;
                      }
                      if(kind==='return')Promise.resolve(value).then(function(v){dispatch('return',v);},function(e){dispatch('throw',e);});
                      else dispatch(kind,value);
                    }
                    function enqueue(receiver,kind,value){if(receiver!==result)return Promise.reject(new TypeError('Incompatible async iterator receiver'));return new Promise(function(resolve,reject){queue.push({kind:kind,value:value,resolve:resolve,reject:reject});drain();});}
                    var result={next:function(value){return enqueue(this,'next',value);},throw:function(value){return enqueue(this,'throw',value);},return:function(value){return enqueue(this,'return',value);}};
                    Object.defineProperty(result,@KEY@(),{value:function(){return this;},configurable:true,writable:true});
                    return result;
                  }
                  """;
            };
        // Every recorded name is substituted, so a helper's references to other helpers resolve.
        // This works because use() always records the dependencies a helper's text mentions. The
        // key's string form is the enum name, matching placeholders like @CHECK@.
        for (var entry : names.entrySet()) {
          definition = definition.replace("@" + entry.getKey() + "@", entry.getValue());
        }
        // Each definition is preceded by a newline, so the output starts with one whenever any
        // helper was requested.
        out.append('\n').append(definition);
      }
    }
    // Returns an empty string when use() was never called.
    return out.toString();
  }
}
