/*
 * Fills YuTangActivity's routing-injected field: it fetches the router's SerializationService,
 * then copies the int intent extra "from" into the activity's from field, keeping the current
 * value when the extra is absent.
 */
package com.tallatix.android.view.bookstore.yutang;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;

public class YuTangActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    YuTangActivity substitute = (YuTangActivity)target;
    substitute.from = substitute.getIntent().getIntExtra("from", substitute.from);
  }
}
