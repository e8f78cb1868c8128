#include <widget.hpp>

template <class T> int unbox(ns::Box<T> &box);

int shapes(ns::Widget &a, ns::Box<int> &box)
{
  ns::Widget b = a.operator+(a);
  (void) ns::take;
  demo_close(b.size());
  return ns::count("shapes") + unknown;
}
