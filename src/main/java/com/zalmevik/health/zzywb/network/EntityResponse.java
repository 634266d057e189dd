package com.zalmevik.health.zzywb.network;

/**
 * A body parsed into the class the caller asked for, with the request's builder.
 */
public class EntityResponse<T> implements IParseResponse<T> {

    private final T entity;
    private final RxBuilder.Builder<T> builder;

    public EntityResponse(T entity, RxBuilder.Builder<T> builder) {
        this.entity = entity;
        this.builder = builder;
    }

    public T getEntity() {
        return entity;
    }

    public RxBuilder.Builder<T> getBuilder() {
        return builder;
    }
}
