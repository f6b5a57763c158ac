// Stand-in for ARouter (com.alibaba.android.arouter.facade.template.ISyringe): a generated
// `<Class>$$ARouter$$Autowired` injector.
package com.alibaba.android.arouter.facade.template;

public interface ISyringe {
    void inject(Object target);
}
