package android.common;

/** 广告切换动画结束后执行的动作 */
interface EndAction extends Runnable {
}
