// Stand-in for the data binding library's base adapters mapper: it binds no layouts of its own and depends on no other module.
package com.android.databinding.library.baseAdapters;

import android.databinding.DataBinderMapper;

public class DataBinderMapperImpl extends DataBinderMapper {
}
