/*
 * Namespace constants for task categories, plus the started, next-run and priority terms in that
 * namespace.
 */
package com.zalsanex.ns.categories;

import java.net.URI;

import org.velravel.common.UnambiguousTerm;
import org.velravel.ns.NamespaceHelper;

public class Task
{
    public static final String PREFIX = "task";
    public static final String XMLNS  = "http://109lab.com/ns/categories/processing/task";
    public static final URI XMLNS_URI = NamespaceHelper.toURI(Task.XMLNS);

    /**
     * These terms read XMLNS_URI, so they must stay below it, because static fields are
     * initialised in source order.
     */
    public static final UnambiguousTerm startedField  = new UnambiguousTerm(XMLNS_URI, "started");
    public static final UnambiguousTerm nextRunField  = new UnambiguousTerm(XMLNS_URI, "next-run");
    public static final UnambiguousTerm priorityField = new UnambiguousTerm(XMLNS_URI, "priority");
}
