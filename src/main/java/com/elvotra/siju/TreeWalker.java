package com.elvotra.siju;

import com.elvotra.siju.NodeFilter.HeadResult;

import org.jsoup.nodes.Node;

/**
 * A helper class for simple node tree walking. Use this to avoid having to recursively walk or use
 * a queue to do the same. To use simply implement NodeFilter and call {@link #walk(Node)}. Your
 * NodeFilter will then be called for each node in a depth-first manner.
 */
public class  TreeWalker {
    private NodeFilter visitor;

    public TreeWalker(NodeFilter visitor) {
        this.visitor = visitor;
    }

    /**
     * Start a depth-first traverse of the root and all of its descendants.
     *
     * @param root    the root node point to traverse.
     * @return how the walk ended: {@link WalkResult#ENDED}, {@link WalkResult#STOPPED} or
     * {@link WalkResult#ROOT_REMOVED}.
     */
    public WalkResult walk(Node root) {
        Node node = root;
        // depth counts levels below root. The upward loop stops at 0, so the walk never climbs
        // above root.
        int depth = 0;

        while (node != null) {

            // STOP ends the walk and CONTINUE descends. SKIP_CHILDREN stays at this level, and
            // REMOVE drops the node only after the walker has stepped past it.
            NodeFilter.FilterResult result = visitor.filterHead(node, depth);
            if (result == NodeFilter.FilterResult.STOP)
                return WalkResult.STOPPED;

            // Descend into child nodes:
            if (result == NodeFilter.FilterResult.CONTINUE && node.childNodeSize() > 0) {
                node = node.childNode(0);
                ++depth;
                continue;
            }

            // No siblings, move upwards:
            
            HeadResult headResult = HeadResult.CONTINUE;
            while (node.nextSibling() == null && depth > 0) {
                // Removed nodes get no filterTail call.
                if (result == NodeFilter.FilterResult.CONTINUE || result == NodeFilter.FilterResult.SKIP_CHILDREN) {
                    headResult = visitor.filterTail(node, depth); // Call tail method before moving upwards
                    if (headResult == HeadResult.STOP)
                        return WalkResult.STOPPED;
                }

                Node prev = node; // In case we need to remove it below.
                node = node.parentNode(); // Upwards,
                depth--;
                // Removal waits until the walker has moved off the node, so it never continues
                // from a detached node.
                if (result == NodeFilter.FilterResult.REMOVE || headResult == HeadResult.REMOVE)
                    prev.remove(); // Remove a node and its children
                result = NodeFilter.FilterResult.CONTINUE; // Parent was not pruned.
                
            }

            // Check for STOP result after going upwards:
            if (result == NodeFilter.FilterResult.CONTINUE || result == NodeFilter.FilterResult.SKIP_CHILDREN) {
                headResult = visitor.filterTail(node, depth);
                if (headResult == HeadResult.STOP)
                    return WalkResult.STOPPED; // Allow tail method to stop the traverse
                if (headResult == HeadResult.REMOVE)
                    result = NodeFilter.FilterResult.REMOVE;
            }

            // ...and to the next sibling.
            Node next = node.nextSibling();
            // next was read before the removal, so removing this node does not lose its successor.
            if (result == NodeFilter.FilterResult.REMOVE)
                node.remove(); // Remove a node and its children

            // If we got back to the top node, we're done:
            if (node == root)
                return result == NodeFilter.FilterResult.REMOVE ? WalkResult.ROOT_REMOVED : WalkResult.ENDED;
                
            node = next;
        }
        return WalkResult.ENDED;
    }

    public enum WalkResult {ENDED, STOPPED, ROOT_REMOVED}
}
