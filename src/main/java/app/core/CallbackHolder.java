package app.core;

import app.refs.Listener;
import app.ui.ServiceContext;

import java.util.concurrent.CopyOnWriteArrayList;

public final class CallbackHolder {
   public Object payload;
   public int type;
   public Listener listener;
   public boolean flag;
   public final CopyOnWriteArrayList listeners;

   /**
    * Each holder gets its own listener list. The ServiceContext constructor sets flag to true, and
    * the (type, payload) constructor sets it to false.
    */
   public CallbackHolder(boolean flag) {
      this.flag = flag;
      this.listeners = new CopyOnWriteArrayList<>();
   }

   public CallbackHolder(ServiceContext activity, int type) {
      this(true);
      this.type = type;
      this.payload = activity;
   }

   public CallbackHolder(int type, Object payload) {
      this(false);
      this.type = type;
      this.payload = payload;
   }
}
