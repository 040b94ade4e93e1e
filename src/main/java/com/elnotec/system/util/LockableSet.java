package com.elnotec.system.util;

import java.util.HashSet;

/** A set its owner marks locked while iterating it, so additions go elsewhere meanwhile. */
public class LockableSet<T> extends HashSet<T> {
    public boolean locked = false;
}
