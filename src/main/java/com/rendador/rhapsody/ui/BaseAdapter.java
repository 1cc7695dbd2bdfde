package com.rendador.rhapsody.ui;

/**
 * Base for adapters that own resources; override shutdown() to release them.
 */
public abstract class BaseAdapter extends android.widget.BaseAdapter
{
    /** Override for cleanup tasks. */
    public void shutdown()
    {
    }
}
