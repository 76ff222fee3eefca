/*
 * Injects the "from" intent extra into CheckInActivity.fromType whenever ARouter's inject is
 * called, keeping the field's current value as the default when the extra is absent; it also looks
 * up ARouter's SerializationService.
 */
package com.tallatix.android.view.account;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;

public class CheckInActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    CheckInActivity substitute = (CheckInActivity)target;
    substitute.fromType = substitute.getIntent().getIntExtra("from", substitute.fromType);
  }
}
