/*
 * ARouter injector for TaskActivity: inject fetches the SerializationService, then fills
 * selectedTab from the "selectedTab" int extra, keeping the field's current value when the extra
 * is absent.
 */
package com.tallatix.android.view.account;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;

public class TaskActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    TaskActivity substitute = (TaskActivity)target;
    substitute.selectedTab = substitute.getIntent().getIntExtra("selectedTab", substitute.selectedTab);
  }
}
