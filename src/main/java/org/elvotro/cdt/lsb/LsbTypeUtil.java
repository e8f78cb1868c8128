/*
 * Turns CDT bindings and types into readable C/C++ signature strings. getUnmangledName gets a
 * scope-qualified name from getCPPQualifiedName, which walks enclosing scopes through
 * getTemplateQualifiedName and adds template argument lists from getParameterTemplateString.
 * Parameter and return types are rendered by getType, which unwraps a type chain and prints each
 * link with getTypeString. Parts that cannot be resolved become "{?}", and delProblems trims the
 * finished string around those marks. Template arguments are read by reflection so that both the
 * newer and the older CDT accessors work, and every method is static with no shared state.
 */
package org.elvotro.cdt.lsb;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.dom.IName;
import org.eclipse.cdt.core.dom.ast.DOMException;
import org.eclipse.cdt.core.dom.ast.IArrayType;
import org.eclipse.cdt.core.dom.ast.IBasicType;
import org.eclipse.cdt.core.dom.ast.IBinding;
import org.eclipse.cdt.core.dom.ast.ICompositeType;
import org.eclipse.cdt.core.dom.ast.IEnumeration;
import org.eclipse.cdt.core.dom.ast.IFunctionType;
import org.eclipse.cdt.core.dom.ast.IPointerType;
import org.eclipse.cdt.core.dom.ast.IProblemBinding;
import org.eclipse.cdt.core.dom.ast.IQualifierType;
import org.eclipse.cdt.core.dom.ast.IType;
import org.eclipse.cdt.core.dom.ast.ITypedef;
import org.eclipse.cdt.core.dom.ast.c.ICArrayType;
import org.eclipse.cdt.core.dom.ast.c.ICBasicType;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPBasicType;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPBinding;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPBlockScope;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPClassScope;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPClassType;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPFunction;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPFunctionScope;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPFunctionType;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPNamespaceScope;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPReferenceType;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPScope;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPSpecialization;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPTemplateDefinition;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPTemplateInstance;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPTemplateParameter;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPTemplateScope;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPTemplateTemplateParameter;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPTemplateTypeParameter;
import org.eclipse.cdt.core.dom.ast.gnu.cpp.IGPPBasicType;
import org.eclipse.cdt.core.parser.util.ObjectMap;

/**
 * Suppresses deprecation warnings for the CDT type API used below.
 */
@SuppressWarnings("deprecation")
public class LsbTypeUtil {
	/**
	 * Builds a readable signature of a binding: its qualified name, followed for functions
	 * by the parameter types and const/volatile qualifiers, and preceded by the return type
	 * for template functions.  Parts that cannot be resolved are marked with "{?}".
	 * Operator names are formatted according to CDT.
	 * @param binding A CPP binding object (should be a function, but doesn't have to be)
	 * @return Signature of the binding
	 */
	public static String getUnmangledName(ICPPBinding binding) {
		String buf = getCPPQualifiedName(binding);
		// Index of the first character of the unqualified name, e.g. "ns::Foo::bar" has its last
		// ':' at 7, giving 8.
		int searchNamePos = buf.lastIndexOf(':') + 1;

		boolean hasTemplate = buf.endsWith(">");
		if (hasTemplate) {
			// Scans backwards from just before the final '>' so that a ':' inside template
			// arguments, as in "A<ns::B>", is not taken as the name start; depth begins at -1
			// because that '>' is already counted, and the loop ends one past the matching '<'.
			int i = buf.length() - 2;
			int depth = -1;
			while (depth != 0 && i >= 0) {
				if (buf.charAt(i) == '<') {
					depth++;
				} else if (buf.charAt(i) == '>') {
					depth--;
				}
				i--;
			}
			// Unbalanced brackets leave searchNamePos at the last ':' of the whole string.
			if (depth == 0) {
				searchNamePos = buf.substring(0, i+1).lastIndexOf(':') + 1;
			}
		}

		if (binding instanceof ICPPFunction) {
			IFunctionType type = ((ICPPFunction)binding).getType();
			String s = getParameterTypeString(type);
			// A null parameter string means the function has no type, so the whole list is marked
			// unresolved.
			buf += (s == null) ? "({?})" : s;

			if (type instanceof ICPPFunctionType) {
				ICPPFunctionType cppfunc = (ICPPFunctionType)type;
				if (cppfunc.isConst()) buf += " const";
				if (cppfunc.isVolatile()) buf += " volatile";
			}

			// Template functions get their return type in front, and searchNamePos moves by its
			// length plus the space, e.g. by 4 for "int ", so it still points at the name.
			if (hasTemplate) {
				s = getReturnTypeString(type);
				s = (s == null) ? "{?}" : s;
				buf = s + " " + buf;
				searchNamePos += s.length() + 1;
			}
		}

		String result = delProblems(buf, searchNamePos);

		// A changed string means unresolved parts were cut off, which the leading "{?}" signals to
		// the caller.
		if (!(result.equals(buf))) {
			result = "{?}" + result;
		}
		return result;
	}

	/**
	 * Keeps the text before the first "{?}" at or after the name start, then drops everything up
	 * to and including the last "{?}" left before it; e.g. "{?}::f({?})" with searchNamePos 5
	 * becomes "{?}::f(" and then "::f(".
	 */
	private static String delProblems(String buf, int searchNamePos) {
		int markIndex = buf.substring(searchNamePos).indexOf("{?}");
		if (markIndex > -1) {
			buf = buf.substring(0, searchNamePos + markIndex);
		}
		markIndex = buf.lastIndexOf("{?}");
		if (markIndex > -1) {
			buf = buf.substring(markIndex + "{?}".length());
		}
		return buf;
	}

	private static String insertTemplate(String strBefore, String template, String strAfter) {
		String result;

		// Null pieces count as empty; a space is added after a trailing '<' and before a leading
		// '>' so angle brackets never touch, e.g. "A<", "B<int>", ">" gives "A< B<int> >".
		strBefore = strBefore != null ? strBefore : "";
		strAfter = strAfter != null ? strAfter : "";

		result = strBefore;
		if (strBefore.endsWith("<")) {
			result += " ";
		}
		result += template;
		if (strAfter.startsWith(">")) {
			result += " ";
		}
		result += strAfter;

		return result;
	}

	/**
	 * Returns the name parts outermost first, or null for a null or problem binding.
	 */
	private static String[] getTemplateQualifiedName(ICPPBinding binding)
			throws DOMException {
		String name;

		if (binding == null || binding instanceof IProblemBinding) {
			return null;
		}

		List<String> result = new ArrayList<>();

		name = binding.getName();
		// Specializations show their actual arguments; an unspecialized template definition only
		// gets "<{?}>".
		if (binding instanceof ICPPSpecialization) {
			String s = getParameterTemplateString((ICPPSpecialization)binding);
			s = (s == null) ? "<{?}>" : s;
			name = insertTemplate(name, s, "");
		} else if (binding instanceof ICPPTemplateDefinition) {
			name = insertTemplate(name, "<{?}>", "");
		}
		result.add(0, name);

		// Walks outwards from the binding's scope, putting each enclosing name in front.
		ICPPScope scope = (ICPPScope) binding.getScope();
		while (scope != null) {
			if (scope instanceof IProblemBinding) {
				result.add(0, "{?}");
				break;
			}
			// Block and function scopes end the walk, so names local to a function stay
			// unqualified.
			if (scope instanceof ICPPBlockScope) {
				break;
			}
			if (scope instanceof ICPPFunctionScope) {
				break;
			}
			// Template scopes carry no name of their own and are skipped in favour of their
			// parent.
			if (scope instanceof ICPPTemplateScope ||
				scope instanceof ICPPTemplateDefinition) {
				scope = (ICPPScope) scope.getParent();
				continue;
			}

			// A class scope is handed to a recursive call on the class itself, which yields the
			// rest of the path with the class's template arguments, so the walk stops here.
			if (scope instanceof ICPPClassScope) {
				ICPPClassType tClass = ((ICPPClassScope)scope).getClassType();
				String[] nested = getTemplateQualifiedName(tClass);
				if (nested == null) {
					nested = new String[] {"{?}"};
				}
				// Inserting from the last part down keeps the nested parts in outer-to-inner
				// order.
				for (int i = nested.length - 1; i >= 0; i--) {
					result.add(0, nested[i]);
				}
				break;
			}

			IName scopeName = scope.getScopeName();
			name = (scopeName == null) ? "" : scopeName.toString();

			// A namespace scope with no name ends the walk; any other unnamed scope is marked
			// "{?}".
			if (name.length() == 0) {
				if (scope instanceof ICPPNamespaceScope) {
					break;
				}
				name = "{?}";
			}

			result.add(0, name);

			scope = (ICPPScope) scope.getParent();
		}

		return result.toArray(new String[result.size()]);
	}

	/**
	 * Joins the parts with "::"; a null or problem binding, or a DOMException during the walk,
	 * yields "".
	 */
	private static String getCPPQualifiedName(ICPPBinding binding) {
		String [] qname = null;
		String result;

		if (binding == null || binding instanceof IProblemBinding) {
			return "";
		}

		try {
			qname = getTemplateQualifiedName(binding);
		} catch (DOMException e) {
		}

		result = "";
		if (qname != null) {
			String sop = "operator ";
			String s = qname[qname.length - 1];

			// Drops the space after "operator" when a symbol follows, e.g. "operator +" becomes
			// "operator+", while "operator new" is kept.
			if (s.startsWith(sop) && s.length() > sop.length() && !Character.isJavaIdentifierPart(s
					.charAt(sop.length()))) {
				qname[qname.length - 1] = s.substring(0, sop.length() - 1) + s
						.substring(sop.length());
			}

			// Removes the space before each '*' and '&', e.g. "operator char *" becomes "operator
			// char*"; it starts again from the unmodified s, so when it applies, its result
			// replaces that of the previous step.
			if (s.startsWith(sop) && s.length() > sop.length() && (s.contains(" *") || s
					.contains(" &"))) {
				while (s.contains(" *")) {
					s = s.substring(0, s.indexOf(" *")) + s.substring(s.indexOf(" *") + 1);
				}
				while (s.contains(" &")) {
					s = s.substring(0, s.indexOf(" &")) + s.substring(s.indexOf(" &") + 1);
				}
				qname[qname.length - 1] = s;
			}

			for (int i = 0; i < qname.length; i++) {
				result += qname[i] + ((i < qname.length - 1) ? "::" : "");
			}
		}
		return result;
	}

	/**
	 * Returns one type per template argument: a non-type argument is given as its type, a type
	 * argument as its type value, and a null argument stays null.
	 */
	private static IType[] getTemplateArguments(ICPPTemplateInstance template) {
		IType[] types = null;

		// Try the newer API first
		try {
			// If this or any lookup in the loop throws NoSuchMethodException, control goes to the
			// older getArguments accessor; other reflection failures return whatever types holds
			// at that point.
			Method getTemplateArgumentsMethod = ICPPTemplateInstance.class.getMethod("getTemplateArguments", (Class<?>[]) null);
			Object[] arguments = (Object[]) getTemplateArgumentsMethod.invoke(template, (Object[]) null);
			types = new IType[arguments.length];
			for (int i = 0; i < types.length; i++) {
				if (arguments[i] == null) {
					types[i] = null;
				} else {
					Method isNonTypeValueMethod = arguments[i].getClass().getMethod("isNonTypeValue", (Class<?>[]) null);
					boolean isNonTypeValue = ((Boolean) isNonTypeValueMethod.invoke(arguments[i], (Object[]) null)).booleanValue();
					if (isNonTypeValue) {
						Method getTypeOfNonTypeValueMethod = arguments[i].getClass().getMethod("getTypeOfNonTypeValue", (Class<?>[]) null);
						types[i] = (IType) getTypeOfNonTypeValueMethod.invoke(arguments[i], (Object[]) null);
					} else {
						Method getTypeValueMethod = arguments[i].getClass().getMethod("getTypeValue", (Class<?>[]) null);
						types[i] = (IType) getTypeValueMethod.invoke(arguments[i], (Object[]) null);
					}
				}
			}
			return types;
		} catch (NoSuchMethodException e) {
			// Fall back to the older API
			try {
				Method getArgumentsMethod = ICPPTemplateInstance.class.getMethod("getArguments", (Class<?>[]) null);
				types = (IType[]) getArgumentsMethod.invoke(template, (Object[]) null);
			} catch (NoSuchMethodException|IllegalAccessException|InvocationTargetException e1) {}
		} catch (IllegalAccessException|InvocationTargetException e) {}
		return types;
	}

	/**
	 * Same argument-to-type mapping as getTemplateArguments, but read from the specialization's
	 * parameter map in the order of params; null when the map is missing or its size differs from
	 * params.
	 */
	private static IType[] getTemplateArgumentMap(ICPPSpecialization template, ICPPTemplateParameter[] params) {
		IType[] types = null;

		// Try the newer API first
		try {
			Method getTemplateParameterMapMethod = ICPPSpecialization.class.getMethod("getTemplateParameterMap", (Class<?>[]) null);
			Object map = getTemplateParameterMapMethod.invoke(template, (Object[]) null);
			if (map == null) return null;

			Method getAllParameterPositionsMethod = map.getClass().getMethod("getAllParameterPositions", (Class<?>[]) null);
			Integer[] pos = (Integer[]) getAllParameterPositionsMethod.invoke(map, (Object[]) null);
			if (pos.length != params.length) {
				return null;
			} else {
				types = new IType[params.length];
				for (int i = 0; i < types.length; i++) {
					Method getArgumentMethod = map.getClass().getMethod("getArgument", new Class<?>[]{ICPPTemplateParameter.class});
					Object argument = getArgumentMethod.invoke(map, new Object[]{params[i]});
					if (argument == null) {
						types[i] = null;
					} else {
						Method isNonTypeValueMethod = argument.getClass().getMethod("isNonTypeValue", (Class<?>[]) null);
						boolean isNonTypeValue = ((Boolean) isNonTypeValueMethod.invoke(argument, (Object[]) null)).booleanValue();
						if (isNonTypeValue) {
							Method getTypeOfNonTypeValueMethod = argument.getClass().getMethod("getTypeOfNonTypeValue", (Class<?>[]) null);
							types[i] = (IType) getTypeOfNonTypeValueMethod.invoke(argument, (Object[]) null);
						} else {
							Method getTypeValueMethod = argument.getClass().getMethod("getTypeValue", (Class<?>[]) null);
							types[i] = (IType) getTypeValueMethod.invoke(argument, (Object[]) null);
						}
					}
				}
				return types;
			}
		} catch (NoSuchMethodException e) {
			// Fall back to the older API
			try {
				Method getArgumentMapMethod = ICPPSpecialization.class.getMethod("getArgumentMap", (Class<?>[]) null);
				ObjectMap map = (ObjectMap) getArgumentMapMethod.invoke(template, (Object[]) null);
				// The older map is keyed by parameter; any value that is not an IType makes the
				// whole result null.
				if (map == null || map.size() != params.length) return null;

				types = new IType[params.length];
				for (int i = 0; i < params.length; i++) {
					Object value = map.get(params[i]);
					if (!(value instanceof IType)) return null;
					types[i] = (IType) value;
				}
				return types;
			} catch (NoSuchMethodException|IllegalAccessException|InvocationTargetException e1) {}
		} catch (IllegalAccessException|InvocationTargetException e) {}
		return types;
	}

	/**
	 * Builds "<T1, T2>" from the specialization's arguments, returns "" when the specialized
	 * binding is not a template definition, and returns null when the arguments cannot be matched
	 * one to one with the parameters.
	 */
	private static String getParameterTemplateString(ICPPSpecialization template) {
		String result;

		if (template == null) {
			return null;
		}

		result = "";

		IBinding bind = template.getSpecializedBinding();
		ICPPTemplateParameter[] params = null;
		{
			if (bind instanceof ICPPTemplateDefinition) {
				params = ((ICPPTemplateDefinition)bind).getTemplateParameters();
			} else {
				return "";
			}
		}

		IType[] parameters = null;
		if (template instanceof ICPPTemplateInstance) {
			parameters = getTemplateArguments((ICPPTemplateInstance)template);
		}
		// Instances first try the argument list; the parameter map is used when that is missing or
		// has the wrong length.
		if (parameters == null || parameters.length != params.length) {
			parameters = getTemplateArgumentMap(template, params);
		}

		if (parameters == null || parameters.length != params.length) {
			return null;
		}

		for (int i = 0; i < parameters.length; i++) {
			String s = getType(parameters[i], true);
			// Any argument that is unresolved or renders as empty becomes "{?}".
			if (params[i] == null || params[i] instanceof IProblemBinding ||
				parameters[i] == null || parameters[i] instanceof IProblemBinding ||
				s == null || s.equals("")) {
				s = "{?}";
			}
			result += s + ((i < params.length - 1) ? ", " : "");
		}

		// Pads nested template lists so brackets stay apart, e.g. a single argument "B<int>" gives
		// "<B<int> >".
		if (result.startsWith("<")) {
			result = " " + result;
		}
		if (result.endsWith(">")) {
			result += " ";
		}

		return "<" + result + ">";
	}

	/**
	 * Renders the parameter list as "(int, char*)", with unresolved entries as "{?}"; null only
	 * when there is no function type.
	 */
	private static String getParameterTypeString(IFunctionType type) {
		String result;

		if (type == null) {
			return null;
		}

		IType[] params = type.getParameterTypes();
		result = "";

		for (int i = 0; i < params.length; i++) {
			String s = getType(params[i], true);
			if (params[i] == null || params[i] instanceof IProblemBinding ||
				s == null || s.equals("")) {
				s = "{?}";
			}
			result += s + ((i < params.length - 1) ? ", " : "");
		}

		// A sole void parameter, as in "f(void)", is printed as "()".
		if (params != null && params.length == 1 && result.equals("void")) {
			result = "";
		}

		return "(" + result + ")";
	}

	/**
	 * Returns null when the return type is missing, a problem binding, or renders as empty, so
	 * callers can substitute "{?}".
	 */
	private static String getReturnTypeString(IFunctionType type) {
		String result;

		if (type == null) {
			return null;
		}

		IType rettype = type.getReturnType();
		result = getType(rettype, true);
		if (rettype == null || rettype instanceof IProblemBinding ||
			result == null || result.equals("")) {
			return null;
		}
		return  result;
	}

	/**
	 * Renders one link of a type chain built by getType; next is the link that wraps it and is
	 * only used to print a function pointer as "(*)".
	 */
	private static String getTypeString(IType type, IType next) {
		String result = "";
		try {
			if (type instanceof IArrayType) {
				if (type instanceof ICArrayType) {
					ICArrayType ctype = (ICArrayType) type;
					if (ctype.isConst()) result = "const";
					if (ctype.isStatic()) result += " static";
					if (ctype.isVolatile()) result += " volatile";
				}
				// Trims the leading space left when a C array is only static or volatile, giving
				// e.g. "[static]".
				if (result.length() > 0 && result.startsWith(" ")) {
					result = result.substring(1);
				}
				result = "[" + result + "]";
			} else if (type instanceof IBasicType) {
				IBasicType btype = (IBasicType) type;
				if (btype.isSigned()) result = "signed";
				else if (btype.isUnsigned()) result = "unsigned";
				if (btype.isLong()) result += " long";
				else if (btype.isShort()) result += " short";

				if (type instanceof IGPPBasicType) {
					IGPPBasicType gtype = (IGPPBasicType) type;
					if (gtype.isLongLong()) result += " long long";
					if (gtype.isComplex()) result += " _Complex";
					if (gtype.isImaginary()) result += " _Imaginary";
					if (gtype.getType() == IGPPBasicType.t_typeof) result += " typeof";
				} else if (type instanceof ICPPBasicType) {
					switch (((ICPPBasicType) type).getType()) {
					case ICPPBasicType.t_bool:
						result += " bool";
						break;
					case ICPPBasicType.t_wchar_t:
						result += " wchar_t";
						break;
					}
				} else if (type instanceof ICBasicType) {
					ICBasicType ctype = (ICBasicType) type;
					if (ctype.isComplex()) result += " _Complex";
					if (ctype.isImaginary()) result += " _Imaginary";
					if (ctype.getType() == ICBasicType.t_Bool) result += " _Bool";
				}
				switch (((IBasicType) type).getType()) {
				case IBasicType.t_void:
					result += " void";
					break;
				case IBasicType.t_char:
					result += " char";
					break;
				case IBasicType.t_int:
					// Leaves out "int" after long or short, so "unsigned long int" prints as
					// "unsigned long"; the GNU "long long" also ends in "long" and loses it.
					if (!result.endsWith("long") && !result.endsWith("short")) {
						result += " int";
					}
					break;
				case IBasicType.t_float:
					result += " float";
					break;
				case IBasicType.t_double:
					result += " double";
					break;
				}
			} else if (type instanceof ICompositeType){
				if (type instanceof ICPPClassType){
					result = getCPPQualifiedName((ICPPClassType)type);
				} else {
					result += ((ICompositeType)type).getName();
				}
			} else if (type instanceof ICPPReferenceType) {
				result = "&";
			} else if (type instanceof ICPPTemplateTypeParameter) {
				result = "{?}";
			} else if (type instanceof ICPPTemplateTemplateParameter) {
				result = "{?}";
			} else if (type instanceof IEnumeration) {
				if (type instanceof ICPPBinding) {
					result = getCPPQualifiedName((ICPPBinding)type);
				} else {
					result = "enum " + ((IEnumeration)type).getName();
				}
			} else if (type instanceof IFunctionType) {
				String temp = getReturnTypeString((IFunctionType) type);
				temp = (temp == null) ? "{?}" : temp;
				result = temp;

				String ptr = "";
				// A function directly under a pointer prints as "int (*)(char)" rather than "int
				// (char)".
				if (next != null && next instanceof IPointerType) {
					ptr = "(*)";
				}

				temp = getParameterTypeString((IFunctionType) type);
				temp = (temp == null) ? "({?})" : temp;
				result += " " + ptr + temp;

				if (type instanceof ICPPFunctionType) {
					ICPPFunctionType cppfunc = (ICPPFunctionType)type;
					if (cppfunc.isConst()) result += " const";
					if (cppfunc.isVolatile()) result += " volatile";
				}
			} else if (type instanceof IPointerType) {
				result = "*";
				IPointerType ptype = (IPointerType) type;
				if (ptype.isConst()) result += " const";
				if (ptype.isVolatile()) result += " volatile";
			} else if (type instanceof IQualifierType) {
				IQualifierType qtype = (IQualifierType) type;
				if (qtype.isConst()) result = "const";
				if (qtype.isVolatile()) result += " volatile";
			} else if (type instanceof ITypedef) {
				result = ((ITypedef)type).getName();
			}
		} catch (DOMException e) {
		}

		// Links with no matching branch, or with only part of their text set before a
		// DOMException, still end up non-empty, falling back to "{?}".
		if (result.length() > 0 && result.startsWith(" ")) {
			result = result.substring(1);
		}
		if (result.equals("")) {
			result = "{?}";
		}

		return result;
	}

	/**
	 * Collects the type chain from the outermost wrapper inwards, stopping at the first
	 * non-wrapper; typedefs are followed without being recorded when resolveTypedefs is set,
	 * otherwise a typedef ends the chain and prints by name. Any problem binding in the chain
	 * returns null.
	 */
	private static String getType(IType type, boolean resolveTypedefs) {
		String result = "";
		List<IType> types = new ArrayList<>();

		while (type != null) {
			if (!resolveTypedefs || !(type instanceof ITypedef)) {
				types.add(type);
			}
			if (type instanceof IProblemBinding) {
				return null;
			}
			{
				if (!resolveTypedefs && type instanceof ITypedef) {
					type = null;
				} else if (type instanceof ITypedef) {
					type = ((ITypedef)type).getType();
				} else if (type instanceof IArrayType) {
					type = ((IArrayType)type).getType();
				} else if (type instanceof IPointerType) {
					type = ((IPointerType)type).getType();
				} else if (type instanceof ICPPReferenceType) {
					type = ((ICPPReferenceType)type).getType();
				} else if (type instanceof IQualifierType) {
					type = ((IQualifierType)type).getType();
				} else {
					type = null;
				}
			}
		}

		// Prints from the innermost type outwards, e.g. the chain pointer, const, char gives "char
		// const*".
		for (int i = types.size() - 1; i >= 0; i--) {
			type = types.get(i);
			if (result.length() > 0) {
				// No space goes before '*' or '&', so pointers and references attach to the type
				// text.
				if (!(type instanceof IPointerType) && !(type instanceof ICPPReferenceType)) {
					result += " ";
				}
			}
			// A function and the pointer wrapping it are printed together in one call, and i is
			// stepped past the pointer.
			if (i > 0 && type instanceof IFunctionType && types.get(i-1) instanceof IPointerType) {
				result += getTypeString(type, types.get(i-1));
				i--;
			} else {
				result += getTypeString(type, null);
			}
		}

		return result;
	}
}
