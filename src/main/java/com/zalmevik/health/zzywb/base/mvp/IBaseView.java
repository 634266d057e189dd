package com.zalmevik.health.zzywb.base.mvp;

/**
 * A view a presenter reports to.
 */
public interface IBaseView {
}
