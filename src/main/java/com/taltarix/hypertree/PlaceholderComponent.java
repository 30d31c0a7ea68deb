/*
 * Concrete subclass of the abstract AWT Component with no behaviour added.
 */
package com.taltarix.hypertree;

import java.awt.Component;

final class PlaceholderComponent extends Component {
}
