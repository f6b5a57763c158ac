// Stand-in for ARouter (com.alibaba.android.arouter.facade.service.SerializationService): the
// service type the generated injector looks up; the app provides none.
package com.alibaba.android.arouter.facade.service;

import com.alibaba.android.arouter.facade.template.IProvider;

public interface SerializationService extends IProvider {
}
