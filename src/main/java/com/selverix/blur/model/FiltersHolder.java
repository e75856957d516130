package com.selverix.blur.model;

import E5.c_2;
import E5.d_2;
import E5.e_2;
import E5.f_2;
import E5.g_2;
import E5.j_2;
import E5.k_2;
import E5.l_2;
import E5.n_2;
import E5.o_2;
import E5.p_2;
import E5.q_2;
import E5.r_2;
import E5.s_2;
import E5.t_2;
import E5.v_2;
import E5.w_2;
import E5.x_2;

import app.util.PolarizedFilter;

import java.util.ArrayList;
import java.util.List;

public class FiltersHolder {

  private List<g_2> filters;


  /**
   * Builds a fixed list in insertion order. getFilters returns this same list, so a caller that
   * changes it changes it for every later reader.
   */
  public FiltersHolder() {
    filters = new ArrayList<>();
    filters.add(new j_2());
    filters.add(new w_2());

    PolarizedFilter polarized = new PolarizedFilter();
    polarized.setStrength(40f);
    filters.add(polarized);
    filters.add(new v_2());
    filters.add(new k_2());

    e_2 glass = new e_2();
    glass.v(0.005f);
    glass.w(0.003f);
    filters.add(glass);
    filters.add(new r_2());

    f_2 vignette = new f_2();
    vignette.y(10f);
    filters.add(vignette);
    p_2 kuwahara = new p_2();
    kuwahara.v(6f);
    filters.add(kuwahara);

    l_2 levelFilter = new l_2();
    levelFilter.v(5);
    filters.add(levelFilter);
    n_2 sizeFilter = new n_2();
    sizeFilter.x(6f);
    filters.add(sizeFilter);
    s_2 maskTint = new s_2();
    maskTint.A(0.8f);
    maskTint.C(0.4f);
    maskTint.B(14f);
    filters.add(maskTint);
    filters.add(new c_2());

    x_2 outline = new x_2();
    outline.A(1.3f);
    filters.add(outline);
    t_2 cartoonify = new t_2();
    cartoonify.A(2f);
    filters.add(cartoonify);

    o_2 embossing = new o_2();
    embossing.v(11f);
    filters.add(embossing);

    // Declared as d_2 but built as q_2, so only d_2's members can be reached through this
    // variable.
    d_2 scaleFilter = new q_2();
    scaleFilter.w(10f);
    filters.add(scaleFilter);
  }

  public List<g_2> getFilters() {
    return filters;
  }
}
