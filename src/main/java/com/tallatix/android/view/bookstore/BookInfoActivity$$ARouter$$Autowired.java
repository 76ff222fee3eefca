/*
 * Copies intent extras into BookInfoActivity's router-injected fields. String extras are assigned
 * directly, while int extras fall back to the field's current value when absent.
 */
package com.tallatix.android.view.bookstore;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;

public class BookInfoActivity$$ARouter$$Autowired implements ISyringe
{
  private SerializationService serializationService;

  @Override
  public void inject(Object paramObject)
  {
    this.serializationService = com.alibaba.android.arouter.launcher.ARouter.getInstance().navigation(SerializationService.class);
    BookInfoActivity activity = (BookInfoActivity)paramObject;
    activity.bookId = activity.getIntent().getStringExtra("bookId");
    activity.fromSource = activity.getIntent().getIntExtra("from", activity.fromSource);
    activity.module = activity.getIntent().getIntExtra("module", activity.module);
    // A missing dadian extra sets dadianTag to null, replacing its empty-string default.
    activity.dadianTag = activity.getIntent().getStringExtra("dadian");
  }
}
