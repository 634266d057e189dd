/*
 * Contract for presenters that expose a single bind step.
 */
package com.zalmevik.health.zzywb.base.mvp;

public interface IBasePresenter {
    void bind();
}
