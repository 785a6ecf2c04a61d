// Stand-in for the host's standard tree list plug-in base.
package kd.bos.list.plugin;

public abstract class StandardTreeListPlugin extends AbstractTreeListPlugin {
}
