// Stand-in for the data binding runtime's DataBinderMapper: a generated mapper names the mappers of the modules it depends on.
package android.databinding;

import java.util.Collections;
import java.util.List;

public abstract class DataBinderMapper {
    /** Mappers of the modules this one depends on; a module with no dependencies has none. */
    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
